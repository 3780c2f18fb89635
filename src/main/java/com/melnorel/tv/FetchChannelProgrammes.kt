/*
 * Fetches a channel's guide through XtreamClient on the IO dispatcher; a null result becomes an
 * empty list.
 */
package com.melnorel.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchChannelProgrammes(profile: SavedPlaylist, channel: TvChannel): List<TvProgramme> =
    withContext(Dispatchers.IO) {
        XtreamClient(profile.credentials).epgChecked(channel.id).orEmpty()
    }
