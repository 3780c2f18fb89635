/*
 * Renders the sport at index as a filter action with its icon, selected when it equals the current
 * sport; clicks go through a remembered SportsFilterSportAction.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun SportsItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<String>,
    sportDelegate: MutableState<String>,
    leagueDelegate: MutableState<String>,
    whenFilterDelegate: MutableState<String>,
    passedFilterHistory: SnapshotStateList<Triple<String, String, String>>,
) {
    val sport = items[index]
    val selected = sportDelegate.value == sport
    // Every sport requests an icon; league entries request one for two names only.
    val icon = sportIcon(sport)
    // Rebuilt only when a key changes.
    val onClick = remember(sportDelegate, leagueDelegate, whenFilterDelegate, passedFilterHistory, sport) { SportsFilterSportAction(sport, passedFilterHistory, sportDelegate, leagueDelegate, whenFilterDelegate) }
    SportsAction(sport, selected, icon, onClick)
}
