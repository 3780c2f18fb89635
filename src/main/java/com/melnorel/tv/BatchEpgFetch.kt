package com.melnorel.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

/**
 * Fetch a batch of channel EPGs concurrently for use inside a [CoroutineScope].
 *
 * @param batch   The slice of channels to fetch.
 * @param semaphore Bounded concurrency limiter.
 * @param client  The Xtream API client.
 * @return List of (channelId, programmes?) pairs — `null` means fetch failed or timed out.
 */
private suspend fun CoroutineScope.fetchBatchEpg(
    batch: List<TvChannel>,
    semaphore: Semaphore,
    client: XtreamClient,
): List<Pair<Int, List<TvProgramme>?>> =
    batch.map { channel ->
        async {
            // Every channel gets its own coroutine, but the shared semaphore limits how many fetch
            // at once. Results come back in batch order.
            fetchChannelEpgResult(semaphore, channel, client)
        }
    }.map { it.await() }
