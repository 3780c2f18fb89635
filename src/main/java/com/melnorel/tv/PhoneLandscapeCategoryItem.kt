/*
 * Draws one category row inside a lazy list: it looks up the category at the index and highlights
 * it when its id equals lfx.group. Clicking the row sets lfx.group to that id through a remembered
 * setter, which makes the row selected on the next recomposition. The trailing number is the
 * channel count, read from counts for ordinary categories and computed live for the empty-id
 * category.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.PhoneLandscapeCategoryItem(
    index: Int,
    items: List<TvCategory>,
    lfx: PhoneLfx,
    counts: Map<String, Int>
) {
    val category = items[index]
    val selected = lfx.group == category.id
    // Keyed on lfx and category, so the same handler instance is reused across recompositions and
    // rebuilt only when either one changes.
    val onClick = remember(lfx, category) {
        PhoneLandscapeCategoryGroupSetter(lfx, category)
    }
    // Selection changes the background, the border and the accent bar; unselected rows use
    // GuideSurface with a transparent border, so the border still takes 1dp and the layout stays
    // the same.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .background(if (selected) Color(0xFF173D60) else GuideSurface, RoundedCornerShape(8.dp))
            .border(1.dp, if (selected) Color(0xFF326A98) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(end = 8.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // The bar keeps its 3dp width even when transparent, so the text does not shift when
        // selection changes.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(30.dp)
                .background(if (selected) GuideAccent else Color.Transparent)
        )
        // weight(1f) gives the name all remaining width and pushes the count to the end of the
        // row.
        GuideText(category.name, 12, if (selected) GuideAccent else Color.White, true, Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 10.dp))
        // The "all" category (empty id) counts every channel visible in the current profile
        val count = if (category.id.isEmpty()) {
            lfx.channels.count {
                // With no profile the empty id is passed; each channel is tested against "live"
                // visibility for its own categoryId.
                lfx.visibility.enabled(lfx.profile?.id.orEmpty(), "live", it.categoryId)
            }
        } else {
            // Categories missing from the map show 0; for example, with counts of {"news": 5}, the
            // id "sports" displays 0.
            counts[category.id] ?: 0
        }
        GuideText(count.toString(), 10, GuideMuted, maxLines = 1)
    }
}
