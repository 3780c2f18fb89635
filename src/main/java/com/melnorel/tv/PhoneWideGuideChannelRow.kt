/*
 * Draws one channel's row of a phone guide: a fixed-width channel header and a horizontally
 * scrolling 1080 dp timeline strip. Programmes from data.entries are filtered to the window
 * between base and end, clipped to it and placed by time. The programme airing now is highlighted,
 * and a marker line is drawn at now. A tap on the header or on any programme calls
 * lfx.playChannel, and a long press on a programme calls data.showDetails.
 */
package com.melnorel.tv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.max
import kotlin.math.min

@Composable private fun PhoneWideGuideChannelRow(
    index: Int,
    channels: List<TvChannel>,
    channelWidth: Float,
    lfx: PhoneLfx,
    scrollState: ScrollState,
    data: PhoneGuideData,
    base: Long,
    now: Long,
    end: Long
) {
    // index must be a valid position in channels, or this lookup throws.
    val channel = channels[index]
    Row(
        Modifier.fillMaxWidth().height(58.dp).padding(bottom = 2.dp),
        Arrangement.Start,
        Alignment.Top
    ) {
        Row(
            Modifier.width(channelWidth.dp).fillMaxHeight().background(GuideSurface)
                .clickable { lfx.playChannel(channel) }.padding(8.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // A blank logo URL falls back to the channel number as text, so the header never shows
            // an empty image slot.
            if (channel.logo.isNotBlank()) AsyncImage(channel.logo, null, Modifier.size(28.dp))
            else GuideText(channel.number.toString(), 10, GuideAccent)
            GuideText(channel.title, 11, bold = true, modifier = Modifier.weight(1f).padding(start = 7.dp))
        }
        Box(
            Modifier.weight(1f)
                .horizontalScroll(scrollState), Alignment.TopStart
        ) {
            Box(
                Modifier.width(1080.dp).fillMaxHeight()
                    .background(Color(0xFF101929))
            ) {
                // Keeps programmes that overlap the window and have a positive length; a channel
                // with no map entry becomes an empty list rather than failing.
                val entries = (data.entries[channel.id] ?: emptyList())
                    .filter { it.endEpoch > base && it.startEpoch < end && it.endEpoch > it.startEpoch }
                // An empty result shows a loading or unavailable message, but the now marker below
                // is still drawn over it.
                if (entries.isEmpty()) {
                    GuideText(
                        if (data.loading) "Loading programme guide…" else "Programme information unavailable",
                        11,
                        GuideMuted,
                        modifier = Modifier.padding(13.dp)
                    )
                }
                // The timeline is drawn at 3 dp per minute.
                entries.forEach { program ->
                    val visibleStart = max(program.startEpoch, base)
                    // Clipping to base and end means a programme that began before base starts at
                    // x = 0, and one running past end stops at the window edge.
                    val visibleEnd = min(program.endEpoch, end)
                    // Start is inclusive and end exclusive, so at a boundary only the programme
                    // starting then is highlighted.
                    val current = program.startEpoch <= now && program.endEpoch > now
                    // Dividing by 60 treats epochs as seconds. A programme starting 30 minutes
                    // after base sits at 1800 / 60 * 3 = 90 dp, and a 45-minute one is 135 dp
                    // wide, never less than 1 dp. At this scale the 1080 dp strip spans 360
                    // minutes.
                    Box(
                        Modifier.offset(x = ((visibleStart - base) / 60f * 3).dp)
                            .width(max(1f, ((visibleEnd - visibleStart) / 60f * 3)).dp)
                            .fillMaxHeight().padding(horizontal = 1.dp)
                            .background(if (current) Color(0xFF184A72) else Color(0xFF1B2940), RoundedCornerShape(4.dp))
                            .combinedClickable(onLongClick = {
                                data.showDetails(channel, program)
                            }) { lfx.playChannel(channel) }
                            .padding(8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column {
                            GuideText(program.name, 11, bold = current)
                            GuideText(
                                "${guideTime(program.startEpoch)} – ${guideTime(program.endEpoch)}",
                                9,
                                maxLines = 1,
                                color = if (current) Color(0xFFB0DDFF) else GuideMuted
                            )
                        }
                    }
                }
                // The marker appears only when now lies within the window, inclusive at both ends,
                // and uses the same 3 dp per minute offset as the programmes.
                if (base <= now && now <= end) {
                    Box(
                        Modifier.offset(x = ((now - base) / 60f * 3).dp)
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(Color(0xFF72D8FF))
                    )
                }
            }
        }
    }
}
