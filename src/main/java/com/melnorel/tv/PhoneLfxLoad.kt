/*
 * Fills a PhoneLfx with a playlist's live channels or its movie or series titles, showing a cached
 * copy first and fetching from XtreamClient when there is none, it is over a day old, or force is
 * set. Cancellation is rethrown, other failures become lfx.message, and busy is cleared only while
 * the scope is active.
 */
package com.melnorel.tv

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/**
 * Any kind other than "live" or "movie" takes the series path.
 */
internal suspend fun loadPlaylist(lfx: PhoneLfx, scope: CoroutineScope, playlist: SavedPlaylist, kind: String, force: Boolean) {
    try {
        val client = XtreamClient(playlist.credentials)
        if (kind == "live") {
            val snapshot = lfx.liveCache.load(playlist.id)
            // Clearing busy here lets cached data show while the network fetch continues.
            if (snapshot != null) { lfx.channels = snapshot.channels; lfx.groups = snapshot.categories; lfx.busy = false }
            lfx.mobileGuide.attach(playlist, snapshot, force)
            // Cached catalogue is reused for one day unless a refresh is forced
            if (!force && snapshot != null && System.currentTimeMillis() - snapshot.catalogueFetchedAt <= 86_400_000L) return
            val (groups, channels) = coroutineScope { loadCategoriesAndChannels(client, Ref.ObjectRef<PlaylistSnapshot?>().apply { element = snapshot }) }
            scope.ensureActive()
            lfx.channels = channels; lfx.groups = groups
            // Map plus lets mobile guide entries replace cached EPG entries that share a key, and
            // movie and series groups carry over from the old snapshot.
            val fresh = PlaylistSnapshot(groups, channels, snapshot?.movieGroups ?: emptyList(), snapshot?.seriesGroups ?: emptyList(), (snapshot?.epg ?: emptyMap()) + lfx.mobileGuide.entries, System.currentTimeMillis())
            lfx.liveCache.save(playlist.id, fresh)
            lfx.mobileGuide.attach(playlist, lfx.liveCache.peek(playlist.id), force)
            return
        }
        if (playlist.credentials.m3u) {
            lfx.message = "This M3U source provides Live TV. Add an Xtream playlist for Movies and Series."
            return
        }
        val cached = lfx.vodCache.load(playlist.id, kind, "phone-all")
        if (cached != null) { lfx.titles = cached.titles; lfx.busy = false }
        // Categories are fetched even when the cached titles are fresh.
        val groups = if (kind == "movie") client.vodCategories() else client.seriesCategories()
        scope.ensureActive()
        lfx.groups = groups
        // Cached titles are reused for one day unless a refresh is forced
        if (!force && cached != null && System.currentTimeMillis() - cached.loadedAt <= 86_400_000L) return
        val titles = if (kind == "movie") client.movies(null) else client.series(null)
        scope.ensureActive()
        lfx.titles = titles
        lfx.vodCache.save(playlist.id, kind, "phone-all", titles)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        lfx.message = error.message ?: "Could not load the playlist. Please try again."
    } finally {
        // This is skipped after cancellation, so a cancelled load leaves busy as it is.
        if (scope.isActive) lfx.busy = false
    }
}
