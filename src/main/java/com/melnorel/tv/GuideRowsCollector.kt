/*
 * Maps each emitted list of row indices to channels, dropping out-of-range indices, and passes
 * them to `ensureGuide`.
 */
package com.melnorel.tv

import kotlinx.coroutines.flow.FlowCollector

private class GuideRowsCollector(private val data: PhoneGuideData, private val rows: List<TvChannel>) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        val visible = value.mapNotNull(rows::getOrNull)
        // If no index maps to a row, the first eight rows are requested instead, e.g. an empty
        // emission.
        data.ensureGuide(visible.ifEmpty { rows.take(8) })
    }
}
