/*
 * Groups one playlist's channels, integer-keyed programme lists, favourites, and separate hidden
 * and blocked category id sets.
 */
package com.melnorel.tv

data class UnifiedPlaylistSource(
    val playlistId: String,
    val playlistName: String,
    val channels: List<TvChannel>,
    val epg: Map<Int, List<TvProgramme>>,
    val favorites: Set<Int>,
    val hiddenCategoryIds: Set<String>,
    val blockedCategoryIds: Set<String>
)
