package com.melnorel.tv

/** The sports channels and grouped fixtures derived from one playlist's snapshot (SportsStartupIndex.prepare). */
data class PreparedSportsGuide(
    val playlistId: String,
    val snapshot: PlaylistSnapshot,
    val channels: List<SportsChannelListing>,
    val fixtures: List<SportsHubEvent>,
    val loadedMinute: Long,
)
