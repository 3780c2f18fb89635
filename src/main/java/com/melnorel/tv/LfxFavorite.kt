package com.melnorel.tv

/** Favorite channel, keyed by playlist id and channel id, with an optional channel. */
data class LfxFavorite(
    val playlistId: String,
    val channelId: Int,
    val channel: TvChannel? = null,
)
