package com.melnorel.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal val GuideMuted = Color(0xFFA2AABD)

@Composable
private fun PhoneLandscapeCategories(lfx: PhoneLfx, modifier: Modifier) {
    // "All channels" first, then the live groups enabled for the current profile
    val categories = listOf(TvCategory("", "All channels")) + lfx.groups.filter { category ->
        lfx.visibility.enabled(lfx.profile?.id ?: "", "live", category.id)
    }
    // Counts are recomputed only when the channel list changes.
    val counts = remember(lfx.channels) { lfx.channels.groupingBy { it.categoryId }.eachCount() }
    val state = rememberLazyListState()
    // Bring the selected group into view when it is not already visible
    LaunchedEffect(lfx.group, categories) {
        val index = categories.indexOfFirst { it.id == lfx.group }
        // A group not in the filtered list gives -1 and is never scrolled to. A visible row is
        // left alone so the list does not jump.
        if (index >= 0 && state.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            state.scrollToItem(index)
        }
    }
    Column(modifier.semantics { contentDescription = "Landscape categories" }) {
        GuideText("CATEGORIES", 10, GuideMuted, true, Modifier.height(30.dp).padding(start = 10.dp, top = 8.dp))
        LazyColumn(
            Modifier.fillMaxSize(),
            state = state,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Lazy list keys must be unique, so no group may reuse the empty id of All channels.
            items(categories, key = { it.id }) { category ->
                val selected = category.id == lfx.group
                // The empty id marks the All channels row, which shows the total; a group with no
                // channels shows 0.
                val count = if (category.id.isEmpty()) lfx.channels.size else counts[category.id] ?: 0
                GuideText("${category.name}  ($count)", 11, if (selected) Color.White else GuideMuted, selected, Modifier.padding(horizontal = 10.dp))
            }
        }
    }
}
