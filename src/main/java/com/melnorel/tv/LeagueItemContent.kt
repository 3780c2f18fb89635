/*
 * Renders the league at index as one filter action, selected when it equals the current league; a
 * click goes to selectFilter through a remembered SportsFilterLeagueAction.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun LeagueItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<String>,
    sportDelegate: MutableState<String>,
    leagueDelegate: MutableState<String>,
    whenFilterDelegate: MutableState<String>,
    passedFilterHistory: SnapshotStateList<Triple<String, String, String>>,
) {
    val league = items[index]
    // The "All" entry reads "All Leagues"; other leagues show their name as is.
    val label = if (league == "All") "All Leagues" else league
    val selected = leagueDelegate.value == league
    // Only the European cup competitions get an icon.
    val icon = if (league == "Champions League" || league == "Europa League") { sportIcon(league) } else { null }
    // Every captured value is a key, so a changed league or state object gives a fresh action.
    val onClick = remember(sportDelegate, leagueDelegate, whenFilterDelegate, passedFilterHistory, league) { SportsFilterLeagueAction(league, passedFilterHistory, sportDelegate, leagueDelegate, whenFilterDelegate) }
    SportsAction(label, selected, icon, onClick)
}
