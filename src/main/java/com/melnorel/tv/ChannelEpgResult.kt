package com.melnorel.tv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetch EPG for a single channel wrapped in a [Pair] of channel ID to programs,
 * with a per-item timeout guard via [withTimeoutOrNull].
 */
internal suspend fun fetchChannelEpgResult(
    semaphore: Semaphore,
    channel: TvChannel,
    client: XtreamClient,
): Pair<Int, List<TvProgramme>?> = semaphore.withPermit {
    val programs = try {
        // A fetch running past ten seconds yields null instead of throwing.
        withTimeoutOrNull(10_000L) { fetchChannelEpg(client, channel) }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller still stops this coroutine.
        throw e
    } catch (_: Exception) {
        // Any other failure becomes null, so one channel cannot fail the whole batch.
        null
    }
    channel.id to programs
}
