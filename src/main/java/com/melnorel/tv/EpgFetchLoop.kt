/*
 * Retries guide fetches for each id in turn while activeId still equals pid, updating the snapshot
 * maps epgs and epgFailures. A "pid:id" key in the in-flight set makes overlapping callers skip an
 * id, and the shared semaphore bounds concurrent fetches. A count summary is written when done.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun epgFetchLoop(
    retryIds: List<Int>,
    pid: String,
    epgInFlight: MutableSet<String>,
    epgFetchGate: Semaphore,
    epgFailures: SnapshotStateMap<Int, Boolean>,
    epgs: SnapshotStateMap<Int, List<TvProgramme>>,
    epgAttemptTimes: MutableMap<String, Long>,
    activeId: MutableState<String>,
    client: XtreamClient,
    epgRetryMessage: MutableState<String>
) {
    var found = 0; var empty = 0; var failed = 0
    for (id in retryIds) {
        // Stop early once the user switches to another pid, since later ids would be stale.
        if (activeId.value != pid) break
        val key = "$pid:$id"
        // add returns false when the key is already in flight, so that id is skipped here.
        if (!epgInFlight.add(key)) continue
        try {
            epgFetchGate.acquire()
            val result = try {
                // A timeout yields null, which is then recorded as a failure.
                withTimeoutOrNull(10_000L) { client.epgChecked(id) }
            } finally { epgFetchGate.release() }
            if (activeId.value != pid) continue
            if (result == null) {
                epgFailures[id] = true; failed++
            } else {
                epgFailures.remove(id)
                if (result.isNotEmpty()) { epgs[id] = result; found++ }
                else { if (epgs[id].isNullOrEmpty()) epgs[id] = emptyList(); empty++ }
            }
        } catch (e: CancellationException) {
            // Cancellation must not be counted as a failed fetch
            throw e
        } catch (_: Exception) {
            if (activeId.value == pid) epgFailures[id] = true
            failed++
        } finally {
            epgAttemptTimes[key] = System.currentTimeMillis()
            epgInFlight.remove(key)
        }
    }
    if (activeId.value == pid) epgRetryMessage.value = "Found: $found  \u00b7  No listings: $empty  \u00b7  Unavailable: $failed"
}
