/*
 * Fetches one channel's guide with a new client built from the profile's credentials, on the IO
 * dispatcher.
 */
package com.melnorel.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun fetchAroundChannelEpg(profile: SavedPlaylist, channel: TvChannel): List<TvProgramme> = withContext(Dispatchers.IO) {
    XtreamClient(profile.credentials).epg(channel.id)
}
