/*
 * Loads a live entry's channel guide on the IO dispatcher, using a client built from that entry's
 * own profile.
 */
package com.melnorel.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchFavoriteEpg(entry: NativeTvNavigationActivity.LiveEntry): List<TvProgramme> = withContext(Dispatchers.IO) {
    XtreamClient(entry.profile.credentials).epg(entry.channel.id)
}
