/*
 * Loads VOD categories into shared Compose state unless it already holds some, uses an empty list
 * when the fetch fails, then selects the first category's id.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.collections.emptyList

/** Load VOD categories once (empty list on failure) and select the first group. */
internal suspend fun loadMovieGroups(
    client: XtreamClient,
    movieGroups: MutableState<List<TvCategory>>,
    movieGroupId: MutableState<String>,
) {
    // An empty list, including one left by a failed fetch, lets a later call try again.
    if (movieGroups.value.isNotEmpty()) return
    movieGroups.value = emptyList<TvCategory>().let {
        try {
            client.vodCategories()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not turned into an empty list.
            throw e
        } catch (_: Exception) {
            it
        }
    }
    // With no categories, the selection falls back to "all".
    movieGroupId.value = movieGroups.value.firstOrNull()?.id ?: "all"
}
