package com.melnorel.tv

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

// Fetches programmes for every channel not yet in `epgs`; the semaphore bounds how many
// run at once, and a failed or timed-out fetch yields an empty list.
internal class OutcomesLoader(
    private val pool: List<TvChannel>,
    private val epgs: SnapshotStateMap<Int, List<TvProgramme>>,
    private val gate: Semaphore,
    private val client: XtreamClient,
) {
    suspend fun load(scope: CoroutineScope): List<Pair<Int, List<TvProgramme>>> {
        // Channels already present in epgs are skipped; the results are only returned, never
        // written into epgs.
        val todo = pool.filter { !epgs.containsKey(it.id) }
        val jobs = todo.map { ch ->
            scope.async {
                gate.withPermit {
                    // Cancellation is rethrown so scope cancellation still stops the fetch; any
                    // other exception, or a null from the 9000 ms timeout, becomes an empty list.
                    val fetched = try { withTimeoutOrNull(9000) { client.epg(ch.id) }.orEmpty() }
                    catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
                    ch.id to fetched
                }
            }
        }
        // Awaiting in list order returns pairs in the same order as pool.
        return jobs.map { it.await() }
    }
}
