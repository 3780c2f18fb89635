/*
 * Picks the saved playlist that should back a VOD section. It then shows an empty-state message,
 * switches playlists, or loads the section in place.
 */
package com.melnorel.tv

internal suspend fun NativeTvNavigationActivity.chooseVodPlaylist(
    sources: List<SavedPlaylist>,
    current: SavedPlaylist,
    kind: String,
    requestedSection: Int,
    requestId: Int,
    label: String
) {
    val target = LfxVodSourceSelector.choose(
        sources,
        current.id,
        uiPrefs.getString("vod_source_$kind", null),
        selectVodPlaylistTimedFilter(kind),
        selectVodPlaylistCachedFilter(kind)
    )
    // If the section changed or a newer request started meanwhile, this result is stale and is
    // dropped.
    if (section != requestedSection || vodRequestSerial != requestId) return
    vodFullLoadPending = false
    if (target == null) {
        guideItems = listOf(
            "No enabled $label categories in your playlists",
            "Settings > Category visibility to turn categories on"
        )
        refreshRows()
    } else if (target.id != activePlaylist?.id) {
        switchPlaylist(target, requestedSection)
    } else loadVodSection()
}
