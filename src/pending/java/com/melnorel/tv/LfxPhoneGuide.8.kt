package com.melnorel.tv

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val GuideMuted = Color(0xFFA2AABD)

// Sports fixtures section of the phone guide: the filter chips, the preview,
// the loading and empty notices, and the event and channel lists.
@Composable
private fun PhoneSportsFixtures(
    hideGuide: Boolean,
    data: PhoneGuideData,
    showPreview: Boolean,
    lfx: PhoneLfx,
    events: List<SportsHubEvent>,
    channels: List<SportsChannelListing>,
    sports: List<String>,
    modifier: Modifier
) {
    LazyColumn(
        modifier.semantics { contentDescription = "Sports fixtures and channels" },
        contentPadding = PaddingValues(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // With hideGuide set, the filters and preview are dropped and only the listings remain.
        if (!hideGuide) {
            item { GuideTitle("MATCH FILTERS") }
            item {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    sports.forEach { s ->
                        val selected = s == data.sportsFilter
                        // Selection is plain string equality, so a sport listed twice would show
                        // two selected chips. A tap writes straight into data.sportsFilter.
                        GuideChip(s, selected, { data.sportsFilter = s })
                    }
                }
            }
            if (showPreview) item { PhoneGuidePreview(lfx) }
        }
        // This heading appears only when lfx.profiles is empty.
        if (lfx.profiles.isEmpty()) item { GuideTitle("MATCH LISTINGS") }
        // This single notice covers both an empty filter result and a load still in progress,
        // chosen by data.loading.
        if (events.isEmpty()) item {
            GuideText(
                if (data.loading) "Loading sports programmes from your provider…" else "No current match listings for this filter. Available sports channels are shown below.",
                14,
                GuideMuted,
                maxLines = 4
            )
        }
        // Lazy list keys must be unique across the whole list, so two events with the same title
        // and start time would clash. The key is plain string concatenation, so "Cup" at 12 and
        // "Cup1" at 2 would both give "Cup12".
        items(
            events,
            key = { it.title + it.startEpoch }
        ) { event ->
            Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                // When hideGuide is set, the channel name is left out here too, so the spoken
                // label matches the visible rows, which also leave it out.
                contentDescription = "${event.title}, ${if (hideGuide) "sports programme" else event.channelName}, ${formatTime(event.startEpoch)}"
            }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (hideGuide) {
                    Text(event.title, fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        TimePill(formatTime(event.startEpoch))
                        Text(timeUntil(event.startEpoch), color = GuideMuted, fontSize = 13.sp)
                    }
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title take the leftover width, so the countdown text
                        // keeps its room.
                        Text(event.title, fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(10.dp))
                        Text(timeUntil(event.startEpoch), color = GuideMuted, fontSize = 13.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${event.channelName} · ${formatTime(event.startEpoch)} - ${formatTime(event.stopEpoch)}", color = GuideMuted, fontSize = 12.sp, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                HorizontalDivider(color = Color(0x22485064))
            }
        }
        // This heading is shown even when channels is empty.
        item { GuideTitle("AVAILABLE CHANNELS") }
        // These keys share one key space with the event keys above, so a channel id equal to an
        // event key would also clash.
        items(
            channels,
            key = { it.channel.id }
        ) { sc ->
            Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                contentDescription = "${sc.channel.name}, $guideSportsLinkStatus"
            }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(sc.channel.name, fontSize = 14.sp, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(guideSportsLinkStatus, color = GuideMuted, fontSize = 12.sp)
                }
                OutlineChipButton(
                    "Guide",
                    { lfx.tab = PhoneTab.GUIDE },
                    accessibilityLabel = "View ${sc.channel.name} in the guide"
                )
            }
        }
    }
}
