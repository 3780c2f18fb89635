package com.melnorel.tv

/** A playlist's catalogue as cached: live groups and channels, VOD groups and the guide by stream id. */
data class PlaylistSnapshot(
    val categories: List<TvCategory>,
    val channels: List<TvChannel>,
    val movieGroups: List<TvCategory>,
    val seriesGroups: List<TvCategory>,
    val epg: Map<Int, List<TvProgramme>>,
    val catalogueFetchedAt: Long,
)
