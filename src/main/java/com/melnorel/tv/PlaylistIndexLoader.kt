/*
 * Builds the media index for one saved playlist while holding a permit of the shared semaphore. It
 * seeds the index from the cached playlist snapshot, loads the "all" and first-group VOD lists,
 * and fetches movie or series categories from the server only when a cached group list is missing
 * or empty. It then merges the result into the shared index map and, for a profile that is not
 * active, writes the groups back to the cache.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.CancellationException

private class PlaylistIndexLoader(
    private val gate: Semaphore,
    private val playlistCache: LfxPlaylistCache,
    private val profile: SavedPlaylist,
    private val playlistIndexes: SnapshotStateMap<String, PlaylistMediaIndex>,
    private val vodListCache: LfxVodCache,
    private val activeId: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The whole run holds one permit, so the number of loaders working at once is limited by
        // the semaphore's permit count.
        gate.withPermit {
            val cachedSnapshot = playlistCache.load(profile.id)
            if (cachedSnapshot != null) {
                playlistIndexes[profile.id] = PlaylistMediaIndex(
                    tvGroups = cachedSnapshot.categories,
                    liveCount = cachedSnapshot.channels.size,
                    movieGroups = cachedSnapshot.movieGroups,
                    seriesGroups = cachedSnapshot.seriesGroups,
                )
            }
            vodListCache.load(profile.id, "movies", "all")
            vodListCache.load(profile.id, "series", "all")
            cachedSnapshot?.movieGroups?.firstOrNull()?.id?.let { vodListCache.load(profile.id, "movies", it) }
            cachedSnapshot?.seriesGroups?.firstOrNull()?.id?.let { vodListCache.load(profile.id, "series", it) }

            // Both lists must be non-empty to skip the fetch. For example, cached movies with
            // empty series still fall through, but the movies are then reused below.
            val hasCachedGroups = cachedSnapshot != null &&
                cachedSnapshot.movieGroups.isNotEmpty() && cachedSnapshot.seriesGroups.isNotEmpty()
            // Both group lists are already cached, nothing to fetch
            if (hasCachedGroups) return@withPermit
            val client = XtreamClient(profile.credentials)
            val movieGroups = cachedSnapshot
                ?.movieGroups
                ?.takeIf { it.isNotEmpty() }
                ?: try {
                    client.vodCategories()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
            val seriesGroups = cachedSnapshot
                ?.seriesGroups
                ?.takeIf { it.isNotEmpty() }
                ?: try {
                    client.seriesCategories()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
            // Keeps the tv groups and live count set from the snapshot. Without a snapshot, these
            // are empty and 0.
            val currentIndex = playlistIndexes[profile.id]
            playlistIndexes[profile.id] = PlaylistMediaIndex(
                tvGroups = currentIndex?.tvGroups.orEmpty(),
                liveCount = currentIndex?.liveCount ?: 0,
                movieGroups = movieGroups,
                seriesGroups = seriesGroups,
            )
            // The save needs at least one non-empty list, so a run where both fetches fail does
            // not write empty groups to the cache.
            if (cachedSnapshot != null && profile.id != activeId.value && (movieGroups.isNotEmpty() || seriesGroups.isNotEmpty())) {
                playlistCache.save(profile.id, cachedSnapshot.copy(movieGroups = movieGroups, seriesGroups = seriesGroups))
            }
        }
    }
}
