/*
 * Click handler for a sport filter entry, forwarding the sport and the shared filter state to
 * selectFilter.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SportsFilterSportAction(
    private val name: String,
    private val filterHistory: SnapshotStateList<Triple<String, String, String>>,
    private val sportDelegate: MutableState<String>,
    private val leagueDelegate: MutableState<String>,
    private val whenFilterDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Unlike the league action, this fills two positional arguments: the name, then "All".
        com.melnorel.tv.selectFilter(filterHistory, sportDelegate, leagueDelegate, whenFilterDelegate, name, "All")
    }
}
