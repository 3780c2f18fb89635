/*
 * Ties one channel and its URL to its source playlist.
 */
package com.melnorel.tv

data class LfxSplitChannel(
    val playlistId: String,
    val playlistName: String,
    val channel: TvChannel,
    val url: String,
    val matureLabel: String = channel.title
)
