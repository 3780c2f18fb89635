package com.melnorel.tv

import androidx.compose.runtime.MutableState

private class PremiumGuideCategoryFocusAction(
    private val selectedMedia: String,
    private val profile: SavedPlaylist,
    private val group: TvCategory,
    private val focusedCategoryKeyState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Media, playlist id and category id are all included, so the same category id under
        // another playlist or media gets a distinct key.
        focusedCategoryKeyState.value =
            "category_${selectedMedia}_${profile.id}_${group.id}"
    }
}
