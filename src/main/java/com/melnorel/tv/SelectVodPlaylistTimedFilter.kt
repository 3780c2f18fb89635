/*
 * Suspending per-playlist predicate that checks for visible titles and returns null if the check
 * takes over ten seconds.
 */
package com.melnorel.tv

import kotlinx.coroutines.withTimeoutOrNull

internal fun NativeTvNavigationActivity.selectVodPlaylistTimedFilter(
    kind: String
): suspend (SavedPlaylist) -> Boolean? = {
    withTimeoutOrNull(10_000) { selectVodPlaylistHasVisibleTitles(kind, it) }
}
