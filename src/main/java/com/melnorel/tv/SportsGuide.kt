/*
 * Builds the sports guide from loaded fixtures and labelled sports channels, with three chip rows
 * for sport, league and time window. Every chip change goes through selectFilter, which pushes the
 * previous sport, league and window onto a shared history, and the screen's Back handler pops that
 * history before leaving. Lists are recomputed on each recomposition from the current filter
 * states, with events first and channels after.
 */
package com.melnorel.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val SportsMuted = Color(0xFFB0C0D2)

/**
 * The stored value "All" is shown as "Any time" and means no time check.
 */
private val sportsWhen = listOf("All", "Live Now", "Next Hour")

/**
 * Matches if the pattern occurs anywhere in the name, not only the whole name.
 */
internal fun String.looksSportsCategory(): Boolean = SportsIndex.sportsName.containsMatchIn(this)

/**
 * Unknown sports get no icon, and SportsAction then shows the label alone.
 */
internal fun sportIcon(name: String): String? = when (name) {
    "Football", "Champions League", "Europa League" -> "⚽"
    "Basketball", "NBA" -> "🏀"
    "American Football", "NFL" -> "🏈"
    "Tennis" -> "🎾"
    else -> null
}

/** Each change keeps the filters it replaces, so Back can return to them. */
internal fun selectFilter(
    history: SnapshotStateList<Triple<String, String, String>>,
    sportDelegate: MutableState<String>,
    leagueDelegate: MutableState<String>,
    whenFilterDelegate: MutableState<String>,
    sport: String = sportDelegate.value,
    league: String = leagueDelegate.value,
    whenFilter: String = whenFilterDelegate.value,
) {
    val previous = Triple(sportDelegate.value, leagueDelegate.value, whenFilterDelegate.value)
    // Picking the filters already in force records nothing, so Back never steps through duplicate
    // states.
    if (previous == Triple(sport, league, whenFilter)) return
    history.add(previous)
    sportDelegate.value = sport
    leagueDelegate.value = league
    whenFilterDelegate.value = whenFilter
}

@Composable
internal fun SportsAction(label: String, selected: Boolean, icon: String?, onClick: () -> Unit) {
    // Example: icon "🎾" and label "Tennis" become "🎾  Tennis"; a null icon leaves just the label.
    TvFocusButton(listOfNotNull(icon, label).joinToString("  "), onClick, primary = selected)
}

@Composable
internal fun SportsChannelRow(channel: SportsChannelListing, onWatch: () -> Unit) {
    TvFocusButton("▶  ${channel.channel.title}  ·  ${channel.sport} / ${channel.league}", onWatch, Modifier.fillMaxWidth())
}

@Composable
internal fun SportsEventRow(listing: SportsListing, onWatch: () -> Unit) {
    // Programme times are epoch seconds, so they are scaled to milliseconds and shown as 24-hour
    // time in the device's locale and time zone.
    val start = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(listing.programme.startEpoch * 1000))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (listing.isLive) "● LIVE" else start, Modifier.width(70.dp), color = if (listing.isLive) Color(0xFFFF5E5E) else SportsMuted, fontSize = 13.sp)
        TvFocusButton("${listing.programme.name}  ·  ${listing.channel.title}", onWatch, Modifier.weight(1f))
    }
}

/** Fixtures from the guide and the sports channels, filtered by sport, league and time window. */
@Composable
fun SportsGuide(state: SportsGuideUiState, onWatch: (TvChannel) -> Unit, onBack: () -> Unit) {
    BackHandler {
        val last = state.filterHistory.removeLastOrNull()
        // One Back press restores all three filters at once; with no history left it leaves the
        // screen.
        if (last == null) onBack() else { state.sport.value = last.first; state.league.value = last.second; state.whenFilter.value = last.third }
    }
    val events = state.loadResult.events
    // Options keep first-seen order, event sports before channel-only sports, after the fixed "All
    // Sports" entry.
    val sports = listOf("All Sports") + (events.map { it.sport } + state.sportsChannels.map { it.sport }).distinct()
    // Channels are wrapped as listings with an empty placeholder programme so their leagues join
    // the events' leagues in one list, limited to the chosen sport.
    val leagues = listOf("All") + (events + state.sportsChannels.map { SportsListing(it.channel, TvProgramme("", 0, 0), it.sport, it.league, false) })
        .filter { state.sport.value == "All Sports" || it.sport == state.sport.value }.map { it.league }.distinct()
    // Seconds, to compare with the programmes' epoch times.
    val now = System.currentTimeMillis() / 1000
    // League must match exactly unless "All"; the sport test is left to SportsWindowFilter.
    fun chosen(sport: String, league: String) = SportsWindowFilter.matchesCategory(sport, league, state.sport.value) && (state.league.value == "All" || league == state.league.value)
    val shown = events.filter { listing ->
        chosen(listing.sport, listing.league) && (state.whenFilter.value == "All" ||
            SportsWindowFilter.matches(listing.sport, listing.league, listing.programme.startEpoch, listing.programme.endEpoch, now, state.whenFilter.value))
    }
    // Channels get the sport and league filter but no time window.
    val channels = state.sportsChannels.filter { chosen(it.sport, it.league) }
    Column(Modifier.fillMaxSize().background(LfxTheme.background).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Sports Guide", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // An error line shows above the chips when loading reported one, capped at two lines.
        state.loadResult.error?.let { Text(it, color = Color(0xFFFFC1B8), maxLines = 2, overflow = TextOverflow.Ellipsis) }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(sports.size) { SportsItemContent(this, it, sports, state.sport, state.league, state.whenFilter, state.filterHistory) }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(leagues.size) { LeagueItemContent(this, it, leagues, state.sport, state.league, state.whenFilter, state.filterHistory) }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(sportsWhen.size) { i ->
                val choice = sportsWhen[i]
                SportsAction(if (choice == "All") "Any time" else choice, state.whenFilter.value == choice, null) {
                    selectFilter(state.filterHistory, state.sport, state.league, state.whenFilter, whenFilter = choice)
                }
            }
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Order in the list: filtered events, the labelDisclaimer item, the noLabelledChannels
            // item only when no channel passes, then the channels.
            items(shown.size) { SportsGuideEventRowItem(shown, { listing -> SportsWatchEventAction(onWatch, listing)() })(this, it) }
            item(content = ComposableSingletonsSportsGuide.labelDisclaimer)
            if (channels.isEmpty()) item(content = ComposableSingletonsSportsGuide.noLabelledChannels)
            items(channels.size) { SportsGuideChannelRowItem(channels, { feed -> SportsWatchFeedAction(onWatch, feed)() })(this, it) }
        }
    }
}
