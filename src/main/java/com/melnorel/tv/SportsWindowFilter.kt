package com.melnorel.tv

/**
 * Filters sports fixtures to those that are live or start within the horizon.
 */
object SportsWindowFilter {
    /** Apply modes that represent time/competition rather than provider taxonomy. */
    fun matchesCategory(sport: String, league: String, filter: String): Boolean = when (filter) {
        "All Sports", "Live Now", "Next Hour" -> true
        else -> SportsIndex.matchesFilter(sport, league, filter)
    }

    fun matches(
        sport: String,
        league: String,
        startEpoch: Long,
        endEpoch: Long,
        now: Long,
        filter: String,
        horizonSeconds: Long = 3_600L,
    ): Boolean {
        // Live means start <= now < end, so a programme ending exactly at now is not live.
        val active = startEpoch <= now && endEpoch > now
        // With now = 1_000 and the default horizon, a start of 4_600 qualifies but 4_601 does not.
        val starting = startEpoch > now && startEpoch <= now + horizonSeconds
        if (!active && !starting) return false
        return when (filter) {
            "Live Now" -> active
            "Next Hour" -> starting
            else -> matchesCategory(sport, league, filter)
        }
    }
}
