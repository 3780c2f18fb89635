/*
 * Turns sports listings into hub events by finding the two teams for each listing and grouping
 * listings of the same match or programme that start close together. `teams` and `normalized` both
 * run names through `clean`, which strips leading live or league tags and trailing quality tags.
 * `group` sorts listings by start, builds a key from the sorted team names or the title, and
 * merges each listing into a bucket with that key. It then turns each bucket into one event with
 * merged channels, times, badges and live flags, listing live events first.
 */
package com.melnorel.tv

import java.util.Locale
import kotlin.math.abs

object SportsHubIndex {
    private val matchup = Regex(
        """([\p{L}0-9][\p{L}0-9 .&'/-]{1,38}?)\s+(?:vs?\.?|versus|@|at|[-–])\s+([\p{L}0-9][\p{L}0-9 .&'/-]{1,38})""",
        RegexOption.IGNORE_CASE
    )
    /**
     * The group repeats, so stacked tags such as "Live: NBA - " are all removed.
     */
    private val prefix = Regex("""^(?:live\b\s*[:|-]?\s*|(?:uefa|epl|premier league|serie a|la liga|nba|nfl|soccer|football)\s*[:|-]\s*)+""", RegexOption.IGNORE_CASE)
    /**
     * Removes one trailing tag word, or everything from the first | or : to the end.
     */
    private val suffix = Regex("""\s*(?:\b(?:live|hd|fhd|uhd|4k|replay|feed)\b|[|:].*)$""", RegexOption.IGNORE_CASE)
    private val whitespace = Regex("""\s+""")
    /**
     * Matches only whole strings, so it rejects placeholder names but not a team name that merely
     * contains one of these words.
     */
    private val generic = Regex("""^(?:live|sports?|football|soccer|basketball|nba|nfl|live match|live game|sports live)$""", RegexOption.IGNORE_CASE)

    private fun clean(value: String): String = value
        .trim()
        .replace(prefix, "")
        .replace(suffix, "")
        .replace(whitespace, " ")
        .trim(' ', '-', ':', '|', '.')

    /**
     * The programme's own team fields win when both are non-blank after cleaning. Otherwise the
     * title is parsed, giving null when no separator matches, either side is outside 2 to 38
     * characters, or either side is generic.
     */
    internal fun teams(p: TvProgramme): Pair<String, String>? {
        val home = clean(p.homeTeam)
        val away = clean(p.awayTeam)
        if (home.isNotBlank() && away.isNotBlank()) return home to away

        val name = p.name.replace(prefix, "").trim()
        val match = matchup.find(name) ?: return null
        val first = clean(match.groupValues[1])
        val second = clean(match.groupValues[2])
        if (first.length !in 2..38 || second.length !in 2..38) return null
        if (generic.matches(first) || generic.matches(second)) return null
        return first to second
    }

    /**
     * Runs of anything but letters and digits become one space, so "Man. City" and "man city" give
     * the same key.
     */
    private fun normalized(value: String): String = clean(value)
        .lowercase(Locale.ROOT)
        .replace(Regex("""[^\p{L}0-9]+"""), " ")
        .trim()

    fun group(listings: List<SportsListing>, now: Long): List<SportsHubEvent> {
        data class Bucket(val key: String, val start: Long, val listings: MutableList<SportsListing>)
        val buckets = mutableListOf<Bucket>()
        for (listing in listings.sortedBy { it.programme.startEpoch }) {
            val pair = teams(listing.programme)
            val key = if (pair != null) {
                // The names are sorted, so "Chelsea vs Arsenal" and "Arsenal vs Chelsea" share a
                // key.
                val teams = listOf(normalized(pair.first), normalized(pair.second)).sorted()
                "fixture:${listing.sport}:${teams.joinToString("/")}"
            } else {
                val title = normalized(listing.programme.name)
                // Short titles such as "EPL" are kept only for Football outside "Other Football".
                // Generic titles are always dropped.
                val meaningfulFootballCast = listing.sport == "Football" && listing.league != "Other Football"
                if ((title.length < 7 && !meaningfulFootballCast) || generic.matches(title)) continue
                "programme:${listing.sport}:$title"
            }
            // Listings with the same key starting within 45 minutes of a bucket join it
            val existing = buckets.firstOrNull { it.key == key && abs(it.start - listing.programme.startEpoch) <= 45 * 60 }
            // Distance is measured from the bucket's first start: starts at 0, 40 and 80 minutes
            // give two buckets.
            if (existing == null) buckets += Bucket(key, listing.programme.startEpoch, mutableListOf(listing))
            else existing.listings += listing
        }

        // Title, teams, sport and league come from the bucket's earliest listing. Each badge comes
        // from the first listing that has one.
        return buckets.map { bucket ->
            val first = bucket.listings.first()
            val pair = teams(first.programme)
            // Keeps the first listing per channel id.
            val channels = bucket.listings.distinctBy { it.channel.id }
            SportsHubEvent(
                title = pair?.let { "${it.first} vs ${it.second}" } ?: first.programme.name,
                homeTeam = pair?.first.orEmpty(),
                awayTeam = pair?.second.orEmpty(),
                homeBadge = bucket.listings.firstNotNullOfOrNull { it.programme.homeBadge.takeIf { badge -> badge.isNotBlank() } }.orEmpty(),
                awayBadge = bucket.listings.firstNotNullOfOrNull { it.programme.awayBadge.takeIf { badge -> badge.isNotBlank() } }.orEmpty(),
                sport = first.sport,
                league = first.league,
                startEpoch = bucket.listings.minOf { it.programme.startEpoch },
                endEpoch = bucket.listings.maxOf { it.programme.endEpoch },
                channels = channels.map { it.channel },
                isLive = bucket.listings.any { it.programme.startEpoch <= now && now < it.programme.endEpoch },
                providerSaysLive = bucket.listings.any {
                    // Counts as live only when the name contains the word "live" and none of
                    // replay, repeat or highlights.
                    Regex("""\blive\b""", RegexOption.IGNORE_CASE).containsMatchIn(it.programme.name) &&
                        !Regex("""\b(replay|repeat|highlights)\b""", RegexOption.IGNORE_CASE).containsMatchIn(it.programme.name)
                },
                hasTeams = pair != null
            )
        }.sortedWith(compareByDescending<SportsHubEvent> { it.isLive }.thenBy { it.startEpoch }.thenBy { it.title })
    }
}
