/*
 * Publishes one playlist's snapshot into shared Compose state, taking the cached copy when it has
 * channels and otherwise fetching groups and channels concurrently, then saving and publishing
 * them. The semaphore caps concurrent loads, and the loading list marks ids being fetched.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun loadPlaylistSnapshot(
    gate: Semaphore,
    cache: LfxPlaylistCache,
    playlist: SavedPlaylist,
    unifiedSnapshots: SnapshotStateMap<String, PlaylistSnapshot>,
    unifiedLoadingIds: SnapshotStateList<String>,
    activeId: MutableState<String>,
) {
    gate.withPermit {
        val cached = cache.load(playlist.id)
        // A cached snapshot with zero channels counts as a miss and is refetched.
        if (cached != null && cached.channels.isNotEmpty()) {
            unifiedSnapshots[playlist.id] = cached
            return
        }
        if (playlist.id == activeId.value) return
        // The membership check keeps the id from being listed twice.
        if (playlist.id !in unifiedLoadingIds) unifiedLoadingIds += playlist.id
        try {
            val client = XtreamClient(playlist.credentials)
            // If either request fails, the other is cancelled and the failure reaches the catch
            // below.
            val (groups, channels) = coroutineScope {
                val groupsJob = async { catalogueGroups(client) }
                val channelsJob = async { client.channels() }
                groupsJob.await() to channelsJob.await()
            }
            // Movie, series and EPG data carry over from the cache, or are empty without one.
            val snapshot = PlaylistSnapshot(
                categories = groups,
                channels = channels,
                movieGroups = cached?.movieGroups.orEmpty(),
                seriesGroups = cached?.seriesGroups.orEmpty(),
                epg = cached?.epg.orEmpty(),
                catalogueFetchedAt = System.currentTimeMillis(),
            )
            cache.save(playlist.id, snapshot)
            unifiedSnapshots[playlist.id] = snapshot
        } catch (e: CancellationException) {
            // Rethrown so the generic catch does not swallow cancellation.
            throw e
        } catch (e: Exception) {
            // A failed refresh leaves the existing entry unchanged.
        } finally {
            // Runs on success, failure and cancellation alike.
            unifiedLoadingIds -= playlist.id
        }
    }
}
