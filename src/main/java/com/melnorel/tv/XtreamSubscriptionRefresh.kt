/*
 * Loads one playlist's account status under a permit of the shared semaphore, publishing the
 * stored copy first; unless forced, a copy under six hours old ends the call, otherwise a fresh
 * status is fetched, saved, then published.
 */
package com.melnorel.tv

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException

private suspend fun refreshXtreamSubscription(
    subscriptionGate: Semaphore,
    subscriptionStore: XtreamSubscriptionStore,
    playlist: SavedPlaylist,
    xtreamSubscriptions: SnapshotStateMap<String, XtreamSubscription>,
    force: Boolean
) {
    // Account checks run while holding a permit of the shared gate.
    subscriptionGate.withPermit {
        val cached = subscriptionStore.read(playlist.id)
        if (cached != null) xtreamSubscriptions[playlist.id] = cached
        // A copy checked five hours ago returns here; one checked seven hours ago, or force true,
        // refetches.
        if (!force && cached != null && System.currentTimeMillis() - cached.checkedAtMillis < 6 * 60 * 60_000L) return
        try {
            val fresh = XtreamClient(playlist.credentials).subscription()
            subscriptionStore.save(playlist.id, fresh)
            xtreamSubscriptions[playlist.id] = fresh
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Keep the last known account status.
        }
    }
}
