package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun loadEpg(
    semaphore: Semaphore,
    epgAttemptTimes: MutableMap<String, Long>,
    cacheKey: String,
    epgInFlight: MutableSet<String>,
    playlistId: String,
    epgFailures: SnapshotStateMap<Int, Boolean>,
    channel: TvChannel,
    epgs: SnapshotStateMap<Int, List<TvProgramme>>,
    client: XtreamClient,
    activeId: MutableState<String>
) {
    try {
        // Acquiring inside the outer try clears the in-flight mark even if cancelled while
        // waiting.
        semaphore.acquire()
        try {
            // Fresh fetch capped at 9s; a timeout or failure leaves the result null.
            val fetched = try {
                withTimeoutOrNull(9_000) { fetchFreshEpg(client, channel) }
            } catch (e: CancellationException) {
                // Rethrown so cancellation isn't recorded as an EPG failure.
                throw e
            } catch (e: Exception) {
                null
            }
            // Results for a playlist that is no longer active are discarded.
            if (activeId.value == playlistId) {
                // A null result marks the channel as an EPG failure; an empty one
                // still records an entry for the channel.
                if (fetched == null) {
                    epgFailures[channel.id] = true
                } else {
                    epgFailures.remove(channel.id)
                    // An empty fetch never overwrites programmes already stored for the channel.
                    if (fetched.isNotEmpty()) epgs[channel.id] = fetched
                    else if (!epgs.containsKey(channel.id)) epgs[channel.id] = emptyList()
                }
            }
        } finally {
            semaphore.release()
        }
    } finally {
        // The attempt time is recorded whatever the outcome.
        epgAttemptTimes[cacheKey] = System.currentTimeMillis()
        epgInFlight.remove(cacheKey)
    }
}
