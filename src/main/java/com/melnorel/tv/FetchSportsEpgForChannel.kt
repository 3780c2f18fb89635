/*
 * Fetches a channel's guide for the sports scan, at most once a minute per playlist and channel,
 * gated by epgGate.
 */
package com.melnorel.tv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun NativeTvNavigationActivity.fetchSportsEpgForChannel(
    playlistId: String,
    channel: TvChannel,
    snapshot: PlaylistSnapshot,
    profile: SavedPlaylist
): Pair<Int, List<TvProgramme>?> {
    val key = playlistId to channel.id
    val now = System.currentTimeMillis()
    // Skip channels attempted within the last minute and reuse the cached guide.
    if (now - (sportsEpgAttemptAtMs[key] ?: 0L) < 60_000L) {
        return channel.id to snapshot.epg[channel.id]
    }
    val programmes = try {
        epgGate.withPermit {
            withTimeoutOrNull(7_500L) { fetchChannelProgrammes(profile, channel) }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it is not turned into a null result.
        throw cancelled
    } catch (error: Exception) {
        null
    }
    // The attempt time is recorded even after failure or timeout, so the channel is skipped for a
    // minute.
    sportsEpgAttemptAtMs[key] = System.currentTimeMillis()
    return channel.id to programmes
}
