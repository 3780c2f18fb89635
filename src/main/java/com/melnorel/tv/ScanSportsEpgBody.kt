/*
 * Fetches EPG data for channels in sports-like categories, in batches of three. The start point is
 * a per-playlist cursor saved in sportsCachePrefs, so repeated scans rotate through the channels.
 * After each batch, non-empty results are merged into the cached snapshot and a prepared guide is
 * rebuilt. If the playlist is active, the live EPG map and sports index are also refreshed. At the
 * end, the cursor advances, the scan is recorded, and the merged EPG is saved.
 */
package com.melnorel.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal suspend fun NativeTvNavigationActivity.scanSportsEpgBody(
    scope: CoroutineScope,
    profile: SavedPlaylist,
    snapshot: PlaylistSnapshot,
) {
    val playlistId = profile.id
    val categories = snapshot.categories.associate { it.id to it.name }
    val candidates = withContext(Dispatchers.Default) {
        val startIndex = sportsCachePrefs.getInt("scan_cursor_$playlistId", 0).coerceAtLeast(0)
        val sportsCandidates = snapshot.channels
            .asSequence()
            .filter { categories[it.categoryId].orEmpty().looksSportsCategory() }
            .toList()
        // The modulo rotates the list and avoids dividing by zero when it is empty: with 5
        // candidates and cursor 7, safeStart is 2, so the scan begins at the third channel.
        val safeStart = if (sportsCandidates.isEmpty()) 0 else startIndex % sportsCandidates.size
        sportsCandidates.drop(safeStart) + sportsCandidates.take(safeStart)
    }
    sportsScanProgress = 0
    sportsScanTotal = candidates.size
    sportsScanFailed = 0
    val loaded = mutableMapOf<Int, List<TvProgramme>>()
    var completed = 0
    for (batch in candidates.chunked(3)) {
        val batchResults = batch.map { channel ->
            scope.async { fetchSportsEpgForChannel(playlistId, channel, snapshot, profile) }
        }.awaitAll()
        // A null list counts as a failure, while an empty list is neither a failure nor loaded.
        for ((index, programmes) in batchResults) {
            when {
                programmes == null -> sportsScanFailed += 1
                programmes.isNotEmpty() -> loaded[index] = programmes
            }
        }
        completed += batch.size
        sportsScanProgress = completed
        if (loaded.isNotEmpty()) {
            // Reads the cache first so that earlier merges are kept; loaded keeps growing across
            // batches, so each merge adds every result gathered so far.
            val updated = cache.peek(playlistId) ?: snapshot
            val merged = updated.copy(epg = updated.epg + loaded)
            cache.put(playlistId, merged)
            val prepared = withContext(Dispatchers.Default) {
                prepareGuideForScan(playlistId, merged)
            }
            preparedSportsGuides.put(playlistId, prepared)
            if (activePlaylist?.id == playlistId) {
                epgLoaded.putAll(loaded)
                sportsGuideRevision += 1
                preparedSportsGuides[playlistId]?.let(::applyPreparedSportsIndex)
            }
        }
        if (section == 4) updateSportsResults()
    }
    sportsCachePrefs.edit()
        .putInt("scan_cursor_$playlistId", sportsCachePrefs.getInt("scan_cursor_$playlistId", 0) + candidates.size)
        .apply()
    // The scan is recorded only if at least one fetch returned a list.
    if (sportsScanFailed < candidates.size) {
        recordSportsScan(playlistId)
    }
    if (loaded.isNotEmpty()) {
        val current = cache.peek(playlistId) ?: snapshot
        cache.save(playlistId, current.copy(epg = (cache.peek(playlistId)?.epg ?: snapshot.epg) + loaded))
    }
}
