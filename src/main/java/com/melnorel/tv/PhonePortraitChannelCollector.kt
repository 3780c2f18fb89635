/*
 * Receives lists of visible row indices and asks the guide data to load programme data for the
 * matching channels.
 */
package com.melnorel.tv

import kotlinx.coroutines.flow.FlowCollector

internal class PhonePortraitChannelCollector(private val data: PhoneGuideData, private val rows: List<TvChannel>) : FlowCollector<List<Int>>{
    override suspend fun emit(
        value: List<Int>
    ) {
        // Indices outside the range are dropped, and an empty result falls back to the first eight
        // rows; with 10 rows, [2, 99] yields rows[2], and [] yields rows 0 to 7.
        val visibleRows = value.mapNotNull(rows::getOrNull).ifEmpty { rows.take(8) }
        data.ensureGuide(visibleRows)
    }
}
