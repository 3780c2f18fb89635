/*
 * Draws the category at index as a settings row whose status text and dot show whether its id is
 * in hidden; clicking toggles that id.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LfxCategoryItem(
    items: List<TvCategory>,
    index: Int,
    hidden: List<String>,
    onToggleCategory: (String) -> Unit
) {
    val category = items[index]
    SettingsRow(
        category.name,
        if (category.id in hidden) "Hidden · OK to show" else "Visible · OK to hide",
        if (category.id in hidden) "○" else "●"
    ) { onToggleCategory(category.id) }
}
