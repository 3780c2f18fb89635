/*
 * A zero-argument callback that passes the profile id, the selected media and the category id, in
 * that order, to onSelectPlaylistCategory.
 */
package com.melnorel.tv

private class PremiumGuideSelectCategoryAction(
    private val onSelectPlaylistCategory: (String, String, String) -> Unit,
    private val profile: SavedPlaylist,
    private val selectedMedia: String,
    private val group: TvCategory
) : () -> Unit {
    override fun invoke() {
        onSelectPlaylistCategory(profile.id, selectedMedia, group.id)
    }
}
