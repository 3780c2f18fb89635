/*
 * Loads series categories once and selects the first as the current group.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun loadSeriesGroups(
    client: XtreamClient,
    seriesGroups: MutableState<List<TvCategory>>,
    seriesGroupId: MutableState<String>
) {
    if (seriesGroups.value.isNotEmpty()) return
    val groups = try {
        client.seriesCategories()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure leaves the list empty, so a later call retries.
        emptyList()
    }
    seriesGroups.value = groups
    // Falls back to "all" when no groups arrived.
    seriesGroupId.value = seriesGroups.value.firstOrNull()?.id ?: "all"
}
