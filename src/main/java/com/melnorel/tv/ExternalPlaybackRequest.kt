/*
 * A channel name and stream URL to play, with an optional playlist name.
 */
package com.melnorel.tv

data class ExternalPlaybackRequest(
    val channelName: String,
    val url: String,
    val playlistName: String? = null,
)
