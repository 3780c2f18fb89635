/*
 * Refreshes one saved Xtream playlist in three sequential sections: live TV, then movies, then
 * series. Each section runs through a local step that caps it at 45 seconds and records either an
 * item count or a short failure message, so one failing section does not stop the later ones. Live
 * TV fetches categories and channels concurrently, merges them with the movie and series groups
 * already in the cached snapshot, saves the result and hands it to liveUpdated. The outcomes are
 * gathered into the loaded, failed and errors collections and returned together.
 */
package com.melnorel.tv

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Explicitly refreshes every part of one Xtream provider's saved library. */
internal class LfxPlaylistUpdater(
    val cache: LfxPlaylistCache,
    private val library: LfxVodLibrary
) {

    suspend fun update(
        profile: SavedPlaylist,
        progress: (String) -> Unit = {},
        liveUpdated: (PlaylistSnapshot) -> Unit = {}
    ): LfxPlaylistUpdateResult {
        val loaded = mutableListOf<String>()
        val failed = mutableListOf<String>()
        val errors = linkedMapOf<String, String>()

        // On success appends an entry such as "Movies · 120 items" to loaded; on failure adds the
        // name to failed and a message to errors, keyed by section name.
        suspend fun step(name: String, action: suspend () -> Int) {
            progress("Updating $name…")
            try {
                // A null result means the 45-second limit passed: withTimeoutOrNull cancels the
                // action and returns null instead of throwing.
                val count = withTimeoutOrNull(45_000) { action() }
                if (count == null) {
                    failed += name
                    errors[name] = "Provider took too long"
                } else {
                    loaded += "$name · $count items"
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling update stops it, rather than being
                // recorded as a failed section.
                throw error
            } catch (error: Exception) {
                failed += name
                // A message containing "HTTP 503" produces "Provider returned HTTP 503". The
                // status check takes priority over the exception-type checks.
                val status = Regex("HTTP\\s+(\\d{3})")
                    .find(error.message.orEmpty())
                    ?.groupValues
                    ?.get(1)
                errors[name] = when {
                    status != null -> "Provider returned HTTP $status"
                    error is SocketTimeoutException -> "Provider took too long"
                    error is UnknownHostException -> "Provider could not be reached"
                    else -> "Could not refresh this section"
                }
            }
        }

        step("Live TV") {
            val client = XtreamClient(profile.credentials)
            // Categories and channels are fetched in parallel within their own scope.
            val (loadedGroups, loadedChannels) = coroutineScope {
                val groups = async { client.categories() }
                val channels = async { client.channels() }
                groups.await() to channels.await()
            }
            // The existing snapshot supplies the movie and series groups, so a live refresh keeps
            // them. With no cached snapshot, both are empty.
            val existing = cache.load(profile.id)
            val liveIds = loadedChannels.mapTo(HashSet()) { it.id }
            // EPG entries survive only for channel ids still present, so guide data for a removed
            // channel is dropped.
            val updatedSnapshot = PlaylistSnapshot(
                categories = loadedGroups,
                channels = loadedChannels,
                movieGroups = existing?.movieGroups.orEmpty(),
                seriesGroups = existing?.seriesGroups.orEmpty(),
                epg = existing?.epg.orEmpty().filterKeys { it in liveIds },
                catalogueFetchedAt = System.currentTimeMillis()
            )
            cache.save(profile.id, updatedSnapshot)
            // Called after the save and before the Movies step begins.
            liveUpdated(updatedSnapshot)
            loadedChannels.size
        }
        step("Movies") { library.refresh(profile, "movie") }
        step("Series") { library.refresh(profile, "series") }
        // Entries in loaded and failed follow the step order: Live TV, Movies, Series.
        return LfxPlaylistUpdateResult(loaded, failed, errors)
    }
}
