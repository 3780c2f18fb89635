package com.melnorel.tv

/**
 * Pure helpers for preparing and choosing the sports guide shown by the hub.
 */
object SportsStartupIndex {
    /** True when the prepared payload was derived from the loaded guide snapshot. */
    fun matchesGuide(
        prepared: PreparedSportsGuide,
        guide: Map<Int, List<TvProgramme>>,
    ): Boolean {
        // An empty guide has nothing to contradict the prepared payload, so it counts as a match.
        if (guide.isEmpty()) return true
        // Channels whose loaded programme list is empty are skipped; every other channel must
        // equal the snapshot's list exactly.
        return guide.all { (channelId, programmes) ->
            programmes.isEmpty() || programmes == prepared.snapshot.epg[channelId]
        }
    }

    /** Build the derived sports channels and grouped fixtures for a playlist snapshot. */
    fun prepare(
        playlistId: String,
        snapshot: PlaylistSnapshot,
        now: Long,
    ): PreparedSportsGuide {
        val channels = SportsIndex.sportsChannels(snapshot.channels, snapshot.categories)
        val fixtures = SportsIndex.listings(
            snapshot.channels,
            snapshot.categories,
            snapshot.epg,
            now,
            3_600L,
        )
        // loadedMinute is whole minutes since the epoch, for example now = 3_661 gives 61.
        return PreparedSportsGuide(
            playlistId = playlistId,
            snapshot = snapshot,
            channels = channels,
            fixtures = SportsHubIndex.group(fixtures, now),
            loadedMinute = now / 60L,
        )
    }

    /**
     * Pick the playlist the hub should show. Guides with neither channels nor
     * fixtures are skipped; among the rest the active playlist wins, then the
     * remembered one, then the first with fixtures, then the first at all.
     */
    fun choose(
        guides: List<PreparedSportsGuide>,
        activeId: String?,
        rememberedId: String?,
    ): PreparedSportsGuide? {
        // Guides with no channels and no fixtures are dropped before any preference applies, so
        // even the active playlist loses if it is empty.
        val prepared = guides.filter { it.channels.isNotEmpty() || it.fixtures.isNotEmpty() }
        return prepared.firstOrNull { it.playlistId == activeId }
            ?: prepared.firstOrNull { it.playlistId == rememberedId }
            ?: prepared.firstOrNull { it.fixtures.isNotEmpty() }
            ?: prepared.firstOrNull()
    }
}
