/*
 * Downloads a bulk XMLTV guide for the given channels on the IO dispatcher.
 */
package com.melnorel.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun fetchXmltvGuide(
    profile: SavedPlaylist,
    channels: List<TvChannel>
): Map<Int, List<TvProgramme>> = withContext(Dispatchers.IO) {
    // A null result becomes an empty map.
    XtreamClient(profile.credentials).bulkXmltv(channels).orEmpty()
}
