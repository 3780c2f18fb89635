/*
 * Starts both loads as children of the caller's scope, then waits for both results.
 */
package com.melnorel.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Concurrently load (categories, channels). */
internal suspend fun loadPair(scope: CoroutineScope, client: XtreamClient): Pair<List<TvCategory>, List<TvChannel>> {
    val cats = scope.async { catalogueGroups(client) }
    val rows = scope.async { loadRows(client) }
    // If a load throws, its await rethrows that exception.
    return cats.await() to rows.await()
}
