/*
 * Binds kind to selectVodPlaylistCached, giving a per-playlist predicate that may return null.
 */
package com.melnorel.tv

internal fun NativeTvNavigationActivity.selectVodPlaylistCachedFilter(
    kind: String
): (SavedPlaylist) -> Boolean? = {
    selectVodPlaylistCached(kind, it)
}
