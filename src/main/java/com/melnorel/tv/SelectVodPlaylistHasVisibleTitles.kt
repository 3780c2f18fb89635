/*
 * Returns true when any title of this kind sits outside the profile's hidden categories; no titles
 * gives false.
 */
package com.melnorel.tv

internal suspend fun NativeTvNavigationActivity.selectVodPlaylistHasVisibleTitles(
    kind: String,
    profile: SavedPlaylist
): Boolean {
    val titles = vodLibrary.titles(profile, kind)
    val hiddenCategories = categoryPreferences.hidden(profile.id, kind)
    return titles.any { it.categoryId !in hiddenCategories }
}
