/*
 * Ties a merged-guide channel to its playlist, programmes and favourite flag.
 */
package com.melnorel.tv

data class UnifiedLiveChannel(
    val playlistId: String,
    val playlistName: String,
    val channel: TvChannel,
    val programmes: List<TvProgramme>,
    val favorite: Boolean,
) {
    /**
     * The playlist prefix keeps keys distinct when playlists share channel ids.
     */
    val key: String
        get() = "$playlistId:${channel.id}"
}
