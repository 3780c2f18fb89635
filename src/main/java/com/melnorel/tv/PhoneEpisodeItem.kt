/*
 * Shows one episode of a list as a full-width button labelled with season, episode number and
 * title, with the click action built by PhoneWatchEpisode.
 */
package com.melnorel.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 详情剧集列表项 */
@Composable
fun PhoneEpisodeItem(items: List<VodEpisode>, lfx: PhoneLfx, index: Int) {
    // index must lie within items, or this lookup throws.
    val ep = items[index]
    // For example, season 1, episode 3 titled Pilot gives "S1 · E3  Pilot".
    val epLabel = "S${ep.season} · E${ep.number}  ${ep.title}"
    // Keyed on lfx and ep, so the action is rebuilt only when either changes.
    val onClick = remember(lfx, ep) { PhoneWatchEpisode(lfx, ep) }
    PhoneButton(epLabel, false, Modifier.fillMaxWidth().padding(vertical = 6.dp), onClick)
}
