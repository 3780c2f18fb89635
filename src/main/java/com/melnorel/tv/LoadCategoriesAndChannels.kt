/*
 * Runs both requests as child coroutines of the receiver scope, then waits for each result and
 * returns them as a categories-to-channels pair.
 */
package com.melnorel.tv

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads both lists in parallel; a failed request falls back to the cached snapshot.
suspend fun CoroutineScope.loadCategoriesAndChannels(
    client: XtreamClient,
    snapshot: Ref.ObjectRef<PlaylistSnapshot?>,
): Pair<List<TvCategory>, List<TvChannel>> {
    val categoriesDeferred = async {
        try {
            client.categories()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If there is no snapshot, orEmpty yields an empty list, so a failed request with no
            // cache returns nothing rather than throwing.
            snapshot.element?.categories.orEmpty()
        }
    }
    val channelsDeferred = async {
        try {
            client.channels()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snapshot.element?.channels.orEmpty()
        }
    }
    // Both requests are already running, so waiting on categories first does not delay the
    // channels request.
    val categories = categoriesDeferred.await()
    val channels = channelsDeferred.await()
    return categories to channels
}
