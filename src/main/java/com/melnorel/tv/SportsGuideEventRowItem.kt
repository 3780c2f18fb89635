/*
 * Renders the listing at a lazy list index as an event row, and its watch action passes that same
 * listing to onWatch.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SportsGuideEventRowItem(private val items: List<SportsListing>, private val onWatch: (SportsListing) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val listing = items[index]
        SportsEventRow(listing, onWatch = { onWatch(listing) })
    }
}
