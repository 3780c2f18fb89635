/*
 * Renders the channel listing at a lazy list index as a channel row, and its watch action passes
 * that same listing to onWatch.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SportsGuideMatchRowItem(private val items: List<SportsChannelListing>, private val onWatch: (SportsChannelListing) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        SportsChannelRow(channel, onWatch = { onWatch(channel) })
    }
}
