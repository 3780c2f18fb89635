package com.melnorel.tv

private fun NativeTvNavigationActivity.selectVodPlaylistCachedFilter(
    kind: String
): (SavedPlaylist) -> Boolean? = {
    selectVodPlaylistCached(kind, it)
}
