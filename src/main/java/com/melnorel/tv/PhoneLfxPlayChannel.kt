package com.melnorel.tv

internal suspend fun PhoneLfx.loadChannelProgrammes(playlist: SavedPlaylist, channel: TvChannel) {
    // Guide entries only apply when they were loaded for this playlist
    val cached = if (mobileGuide.playlistId == playlist.id) mobileGuide.entries[channel.id].orEmpty() else emptyList()
    // Set before fetching so the previous channel's guide is cleared even if the request fails or
    // returns nothing.
    programmes = cached
    if (cached.isNotEmpty()) return
    runCatching { XtreamClient(playlist.credentials).epg(channel.id) }
        .onSuccess {
            // Ignore results if the user switched channel or profile meanwhile
            if (playingChannel?.id == channel.id && playingProfile?.id == playlist.id) {
                programmes = it
            }
        }
}
