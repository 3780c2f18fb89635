package com.melnorel.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val GuideAccent = Color(0xFF69BFFF)
private val GuideMuted = Color(0xFFA2AABD)
@Composable
fun PhonePortraitGuide(lfx: PhoneLfx) {
    val guide = lfx.mobileGuide
    val now = guide.now
    // A blank group keeps every category. Title matching ignores case.
    val channels = remember(lfx.channels, lfx.query, lfx.group, lfx.profile?.id) {
        lfx.channels.filter {
            (lfx.group.isBlank() || it.categoryId == lfx.group) && it.title.contains(
                lfx.query,
                true
            ) && lfx.visibility.enabled(lfx.profile?.id.orEmpty(), "live", it.categoryId)
        }
    }
    val guideListState = rememberLazyListState()
    // Passes the indexes of the visible rows on to the guide whenever they change.
    LaunchedEffect(channels, lfx.profile?.id) {
        // snapshotFlow emits only when the list of visible indexes changes. The effect restarts
        // with each new channel list, so the window is requested again for that list.
        snapshotFlow { guideListState.layoutInfo.visibleItemsInfo.map { item -> item.index } }
            .collect { indexes ->
                if (indexes.isNotEmpty()) {
                    // min() and max() throw on an empty list, which is why empty layouts are
                    // skipped. The window spans the first to last visible row, for example rows 4
                    // to 11.
                    guide.requestMobileGuideWindow(
                        channels,
                        indexes.min(),
                        indexes.max()
                    )
                }
            }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PhoneGuidePreview(lfx)
        if (guide.loading) {
            GuideText(
                "Updating guide…",
                11,
                GuideAccent,
                modifier = Modifier.padding(bottom = 7.dp)
            )
        }
        // Hidden while busy, so the message does not appear before channels load.
        if (channels.isEmpty() && !lfx.busy) {
            GuideText(
                "No channels in this view. Try another category or playlist.",
                13,
                GuideMuted
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = guideListState,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) { ->
            val n = channels.size
            // Rows are keyed by channel id, so they keep their state when the filter shifts
            // positions. Ids must be unique in the list because LazyColumn rejects duplicate keys.
            val key: (Int) -> Any = { channels[it].id }
            val contentType: (Int) -> Any? = { null }
            items(n, key, contentType) { index ->
                val channel = remember(index, channels, guide) {
                    channels[index]
                }
                val currentIndex = index
                val currentNow = now
                val currentLfx = lfx
                MobilePortraitLiveGuideRow(
                    currentIndex,
                    channel,
                    currentNow,
                    currentLfx.favourite(channel.sourceId, "live", channel.id),
                    { -> currentLfx.select(channel) }
                ) {
                    currentLfx.toggleFavourite(
                        channel.sourceId,
                        "live",
                        channel.id
                    )
                }
            }
        }
    }
}
