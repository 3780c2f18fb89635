/*
 * Click handler for a league filter entry; invoking it forwards the league name and the shared
 * filter state to selectFilter.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SportsFilterLeagueAction(
    private val name: String,
    private val filterHistory: SnapshotStateList<Triple<String, String, String>>,
    private val sportDelegate: MutableState<String>,
    private val leagueDelegate: MutableState<String>,
    private val whenFilterDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Unset selectFilter parameters keep their defaults.
        com.melnorel.tv.selectFilter(filterHistory, sportDelegate, leagueDelegate, whenFilterDelegate, league = name)
    }
}
