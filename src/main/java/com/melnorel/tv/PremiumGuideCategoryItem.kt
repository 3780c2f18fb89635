/*
 * Renders one category row of a playlist sidebar in a lazy list. PremiumGuideCategoryItem looks up
 * the category by index, works out whether the row is highlighted and whether it carries the
 * shared FocusRequester, and passes both to SidebarButton. Focusing the row writes its key into
 * focusedCategoryKey through PremiumGuideCategoryFocusAction, and clicking forwards profile, media
 * and category to the select callback through PremiumGuideCategorySelectAction.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

private class PremiumGuideCategoryItem(
    private val items: List<TvCategory>,
    private val selected: Boolean,
    private val selectedGroup: String,
    private val showFavorites: Boolean,
    private val categoryCompact: Boolean,
    private val selectedMedia: String,
    private val profile: SavedPlaylist,
    private val categoryFocus: FocusRequester,
    private val onSelectPlaylistCategory: (SavedPlaylist, String, TvCategory) -> Unit,
    private val categoryEntryKey: MutableState<String>,
    private val focusedCategoryKey: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Five leading spaces indent the category name within the row.
        val label = "     " + category.name
        // The row is highlighted only when this section is selected, its selected group is this
        // category and favorites are not shown.
        val activeSidebar = selected && selectedGroup == category.id && !showFavorites
        val entryKey = categoryEntryKey.value
        // For example, media live, profile id 7 and category id 12 give category_live_7_12, the
        // same format the focus action writes.
        val expectedEntryKey = "category_${selectedMedia}_${profile.id}_${category.id}"
        SidebarButton(
            label = label,
            selected = activeSidebar,
            compact = categoryCompact,
            // Focus lands on the entry category, or on the selected one when no entry key is set
            modifier =
                if (entryKey == expectedEntryKey ||
                    (entryKey.isEmpty() && selected && selectedGroup == category.id && !showFavorites)
                ) {
                    // The second test repeats activeSidebar, so when there is no entry key the
                    // highlighted row takes the requester.
                    Modifier
                        .focusRequester(categoryFocus)
                } else {
                    Modifier
                },
            onFocus = PremiumGuideCategoryFocusAction(
                selectedMedia = selectedMedia,
                profile = profile,
                category = category,
                focusedCategoryKey = focusedCategoryKey
            ),
            onClick = PremiumGuideCategorySelectAction(
                onSelectPlaylistCategory = onSelectPlaylistCategory,
                profile = profile,
                selectedMedia = selectedMedia,
                category = category
            )
        )
    }
}

private class PremiumGuideCategoryFocusAction(
    private val selectedMedia: String,
    private val profile: SavedPlaylist,
    private val category: TvCategory,
    private val focusedCategoryKey: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        focusedCategoryKey.value = "category_${selectedMedia}_${profile.id}_${category.id}"
    }
}

private class PremiumGuideCategorySelectAction(
    private val onSelectPlaylistCategory: (SavedPlaylist, String, TvCategory) -> Unit,
    private val profile: SavedPlaylist,
    private val selectedMedia: String,
    private val category: TvCategory
) : () -> Unit {
    override fun invoke() {
        onSelectPlaylistCategory(profile, selectedMedia, category)
    }
}

/**
 * Focus takes priority for the background: a focused row gets the full accent, a selected row
 * alone gets the accent at 30% alpha, and any other row is transparent. Compact mode uses 13sp
 * text and 6dp vertical padding instead of 15sp and 10dp.
 */
@Composable
private fun SidebarButton(label: String, selected: Boolean, compact: Boolean, modifier: Modifier, onFocus: () -> Unit, onClick: () -> Unit) {
    // This remembered focus flag is separate from selection and drives both the text color and the
    // background.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable and reads hasFocus, so focus on the clickable node
    // further down the chain counts. Padding comes last so it sits inside the rounded background.
    Text(
        label,
        color = if (focused || selected) Color.White else TextMuted,
        fontSize = if (compact) 13.sp else 15.sp,
        maxLines = 1,
        modifier = modifier.fillMaxWidth()
            .onFocusChanged { focused = it.hasFocus; if (it.hasFocus) onFocus() }
            .background(if (focused) LfxTheme.accent else if (selected) LfxTheme.accent.copy(alpha = .3f) else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = if (compact) 6.dp else 10.dp),
    )
}
