package com.melnorel.tv

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

// Sports guide screen: a header row, then the fixtures; landscape adds a filter column beside them.
@Composable
fun PhoneSports(lfx: PhoneLfx) {
    val data = lfx.mobileGuide
    val now = data.now
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val sportsFilters = listOf(
        "All Sports",
        "Live Now",
        "Next Hour",
        "Football",
        "Tennis",
        "NBA",
        "NFL",
        "Cricket",
        "Motorsport"
    )
    // Rescans whenever the profile id or the channel list changes. A null profile id is a valid
    // key, so losing the profile also triggers a scan.
    LaunchedEffect(lfx.profile?.id, lfx.channels) {
        data.scanSports()
    }
    // Keyed on now so "Live Now" and "Next Hour" results refresh as time passes. An empty query
    // matches every title, because contains("") is true.
    val filteredEvents = remember(data.events, data.sportsFilter, lfx.query, now) {
        data.events.filter { event ->
            SportsWindowFilter.matches(
                event.sport,
                event.league,
                event.startEpoch,
                event.endEpoch,
                now,
                data.sportsFilter
            ) &&
                event.title.contains(lfx.query, ignoreCase = true)
        }
    }
    // The first three entries of sportsFilters ("All Sports", "Live Now", "Next Hour") are time
    // filters, so every channel passes them and only sport or league filters narrow channels.
    // Reordering sportsFilters changes which filters skip SportsIndex. No time filter applies
    // here, so unlike events this is not keyed on now.
    val filteredChannels = remember(data.sportsChannels, data.sportsFilter, lfx.query) {
        data.sportsChannels.filter { listing ->
            (
                data.sportsFilter in sportsFilters.subList(0, 3) ||
                    SportsIndex.matchesFilter(listing.sport, listing.league, data.sportsFilter)
                ) && listing.channel.title.contains(lfx.query, ignoreCase = true)
        }
    }
    // Premium features apply only while a channel is playing and no watch item is open.
    val isPremium = lfx.policy.premium && lfx.playingChannel != null && lfx.watchItem == null
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = if (isLandscape) 12.dp else 18.dp)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            GuideText(
                "Sports Guide",
                if (isLandscape) 20 else 25,
                bold = true,
                modifier = Modifier.weight(1f)
            )
            if (isLandscape) {
                FocusAction("Live TV") { lfx.navigate("live") }
            }
            Box(
                Modifier.widthIn(max = if (isLandscape) 160.dp else 190.dp)
            ) {
                GuideChip(lfx.profile?.name ?: "Playlists") {
                    lfx.choosePlaylist = true
                }
            }
        }
        // In portrait the fixtures use the full width and there is no side filter column.
        if (!isLandscape) {
            PhoneSportsFixtures(
                isLandscape,
                data,
                isPremium,
                lfx,
                filteredEvents,
                filteredChannels,
                sportsFilters,
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
        } else {
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .semantics { contentDescription = "Landscape Sports Guide" },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The filter column is 23% of the screen width, clamped to 160–220dp. For example,
                // 800dp gives 184dp, and 1000dp gives 230dp, capped to 220dp.
                LazyColumn(
                    Modifier
                        .width(LocalConfiguration.current.screenWidthDp.times(0.23f).coerceIn(160f, 220f).dp)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    PhoneSportsLazyContent(isPremium, sportsFilters, lfx, data, this)
                }
                PhoneSportsFixtures(
                    isLandscape,
                    data,
                    isPremium,
                    lfx,
                    filteredEvents,
                    filteredChannels,
                    sportsFilters,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}
