/*
 * Draws one channel card in a portrait phone guide list, built for each position in the list. It
 * takes the channel at that index, selects its current and next programmes from the guide data
 * relative to the fixed time `now`, and lays out a header (logo, title, Watch chip), a "NOW" block
 * with a progress bar and an optional "NEXT" line. The logo, title and chip each pass `lfx` and
 * the channel to their own click handler. The NOW and NEXT blocks pass `data`, the channel and the
 * chosen programme to detail handlers.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * `now` is compared with programme start and end times, so the selection and the progress bar
 * reflect only the time given to this instance.
 */
internal class PhonePortraitGuideItem(
    private val items: List<TvChannel>,
    private val data: PhoneGuideData,
    private val now: Long,
    private val lfx: PhoneLfx
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if `index` is outside `items`.
        val channel = items[index]
        // Programmes that have not ended yet, ordered by start time
        val programmes = (data.entries[channel.id] ?: emptyList()).filter { it.endEpoch > now }.sortedBy { it.startEpoch }
        // Because the list is sorted by start time, overlapping programmes resolve to the
        // earliest-starting one that has not ended.
        val current = programmes.firstOrNull { it.startEpoch <= now }
        // This is chosen independently of `current`, so a NEXT line can appear even when NOW shows
        // the unavailable or loading text.
        val next = programmes.firstOrNull { it.startEpoch > now }
        Column(Modifier.fillMaxWidth().background(GuideSurface, RoundedCornerShape(12.dp)).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clickable(onClick = PhonePortraitPlayFromLogo(lfx, channel)), contentAlignment = Alignment.Center) {
                    // A blank logo falls back to the channel number in the accent colour.
                    if (channel.logo.isNotBlank()) AsyncImage(channel.logo, null, Modifier.size(36.dp)) else GuideText(channel.number.toString(), 13, GuideAccent, true)
                }
                GuideText(channel.title, 14, modifier = Modifier.weight(1f).padding(start = 10.dp).clickable(onClick = PhonePortraitPlayFromTitle(lfx, channel)), bold = true)
                GuideChip("Watch", onClick = PhonePortraitPlayFromWatchChip(lfx, channel))
            }
            if (current != null) {
                // Elapsed share of the programme, for example start 1000, end 2000 and now 1500
                // gives 0.5. The divisor is kept at 1 or more, and the result is clamped to 0..1.
                val progress = ((now - current.startEpoch).toFloat() / (current.endEpoch - current.startEpoch).coerceAtLeast(1L)).coerceIn(0f, 1f)
                Column(Modifier.fillMaxWidth().clickable(onClick = PhonePortraitShowNowDetails(data, channel, current)).padding(top = 10.dp, bottom = 6.dp)) {
                    GuideText("NOW  ${guideTime(current.startEpoch)} – ${guideTime(current.endEpoch)}", 10, GuideAccent, true)
                    GuideText(current.name, 13, modifier = Modifier.padding(top = 4.dp))
                    Box(Modifier.fillMaxWidth().padding(top = 8.dp).height(3.dp).background(Color(0xFF2B3B52))) {
                        // The inner bar fills that fraction of the track's width.
                        Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(GuideAccent))
                    }
                }
            } else GuideText(if (data.loading) "Programme guide is loading…" else "Programme information unavailable", 11, GuideMuted, modifier = Modifier.padding(top = 9.dp))
            if (next != null) Column(Modifier.fillMaxWidth().clickable(onClick = PhonePortraitShowNextDetails(data, channel, next)).padding(top = 9.dp, bottom = 4.dp)) {
                GuideText("NEXT  ${guideTime(next.startEpoch)}", 10, GuideMuted, true)
                GuideText(next.name, 12, GuideMuted, modifier = Modifier.padding(top = 3.dp))
            }
        }
    }
}
