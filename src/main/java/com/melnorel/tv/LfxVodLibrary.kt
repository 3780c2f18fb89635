/*
 * Keeps each playlist's movie and series catalogues and category lists, serving stored copies and
 * refetching from the provider once they are 24 hours old. Titles live in LfxVodCache in one slot
 * per playlist and kind. Categories live in memory and in JSON files written through AtomicFile.
 * Concurrent callers share one in-flight download per key, recorded in maps guarded by the
 * instance lock. Search matches query tokens against a normalized text index that is reused while
 * the same list object stays cached, and forget cancels pending work and clears every layer for a
 * playlist.
 */
package com.melnorel.tv

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The injected clock drives every freshness check and the timestamp saved with categories.
 */
class LfxVodLibrary(context: Context, private val scope: CoroutineScope, private val now: () -> Long = System::currentTimeMillis) {
    private val cache = LfxVodCache(context)
    private val folder = File(context.noBackupFilesDir, "lfx_vod_groups_v1").apply { mkdirs() }
    /**
     * In-flight catalogue downloads keyed by key(); each entry removes itself on completion unless
     * it was already replaced.
     */
    private val downloads = mutableMapOf<String, Deferred<List<VodTitle>>>()
    private val groupDownloads = mutableMapOf<String, Deferred<List<TvCategory>>>()
    /**
     * Categories paired with the time they were fetched, filled from disk or from the network.
     */
    private val groups = mutableMapOf<String, Pair<Long, List<TvCategory>>>()
    // Keep at most four prepared indexes, evicting the least recently used.
    private val indexes = object : LinkedHashMap<String, Index>(4, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Index>?): Boolean = size > 4
    }
    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    private val ttl = 24L * 60 * 60 * 1000
    // Marker for the cache slot holding the complete catalogue.
    private val all = "complete-library-v1"

    private data class Index(val titles: List<VodTitle>, val text: List<String>)

    private suspend fun index(profile: SavedPlaylist, kind: String, list: List<VodTitle>): Index {
        val key = key(profile, kind)
        /**
         * Reuse happens only when the cached index was built from this exact list instance, so a
         * newly downloaded list is indexed again.
         */
        synchronized(indexes) { indexes[key]?.takeIf { it.titles === list }?.let { return it } }
        // Derive one normalized search string per title, reused while the same list stays cached.
        return Index(list, List(list.size) { coroutineContext.ensureActive(); VodSearch.normalized("${list[it].name} ${list[it].year}") })
            .also { synchronized(indexes) { indexes[key] = it } }
    }

    private fun key(profile: SavedPlaylist, kind: String): String {
        return "${id(profile)}-$kind"
    }

    /**
     * A timestamp in the future gives a negative age and counts as stale, as does any age of
     * 86,400,000 or more.
     */
    private fun fresh(time: Long): Boolean = now() - time in 0 until ttl

    /**
     * Returns whatever is stored without a freshness check, or null when nothing is stored.
     */
    fun peekTitles(profile: SavedPlaylist, kind: String): List<VodTitle>? = cache.peek(id(profile), kind, all)?.titles

    @Synchronized fun peekCategories(profile: SavedPlaylist, kind: String): List<TvCategory>? = groups[key(profile, kind)]?.second

    suspend fun titles(profile: SavedPlaylist, kind: String): List<VodTitle> {
        val stored = cache.load(id(profile), kind, all) ?: return download(profile, kind).await()
        // Without sort metadata the caller waits for a download. If that fails for any reason
        // other than cancellation, the stored titles are still returned.
        if (!stored.sortMetadataReady) return try { download(profile, kind).await() } catch (e: CancellationException) { throw e } catch (_: Exception) { stored.titles }
        // A stale entry starts a background download without awaiting it, so the caller gets the
        // old titles at once.
        if (!fresh(stored.loadedAt)) download(profile, kind)
        return stored.titles
    }

    @Synchronized private fun download(profile: SavedPlaylist, kind: String, force: Boolean = false): Deferred<List<VodTitle>> {
        val key = key(profile, kind)
        // Unless forced, a fresh and complete stored entry is wrapped in an already-completed
        // deferred and no request is made.
        if (!force) cache.peek(id(profile), kind, all)?.takeIf { it.sortMetadataReady && fresh(it.loadedAt) }?.let { return CompletableDeferred(it.titles) }
        downloads[key]?.takeIf { it.isActive }?.let { return it }
        // The deferred starts lazily so that it is registered in downloads, with its completion
        // handler attached, before its body runs.
        return scope.async(Dispatchers.IO, CoroutineStart.LAZY) {
            try {
                val client = XtreamClient(profile.credentials)
                val list = if (kind == "movie") client.movies(null, 100_001) else client.series(null, 100_001)
                // An oversized result throws before cache.save, so nothing is stored and every
                // awaiter receives the failure.
                check(list.size <= 100_000) { "Provider library exceeds 100,000 titles" }
                cache.save(id(profile), kind, all, list); list
            } catch (e: Exception) { if (e !is CancellationException) Log.w("LFXVodLibrary", "Library preparation failed", e); throw e }
        }.also { d ->
            downloads[key] = d
            // The identity check stops a finished download from removing a newer entry stored
            // under the same key.
            d.invokeOnCompletion { synchronized(this) { if (downloads[key] === d) downloads.remove(key) } }
            d.start()
        }
    }

    suspend fun categories(profile: SavedPlaylist, kind: String): List<TvCategory> = withContext(Dispatchers.IO) {
        val key = key(profile, kind)
        // Memory is checked first, then the disk file. A missing or malformed file makes
        // runCatching yield null.
        val stored = synchronized(this@LfxVodLibrary) { groups[key] } ?: runCatching {
            val text = AtomicFile(File(folder, "$key.json")).openRead().bufferedReader().use { it.readText() }
            JSONObject(text).let { json ->
                val list = json.getJSONArray("groups")
                json.getLong("time") to (0 until list.length()).map { i -> list.getJSONObject(i).let { TvCategory(it.getString("id"), it.getString("name")) } }
            }.also { synchronized(this@LfxVodLibrary) { groups[key] = it } }
        }.getOrNull()
        if (stored != null && fresh(stored.first)) return@withContext stored.second
        // Stale categories trigger a background refetch and are returned immediately. Only when
        // nothing is stored does the caller wait.
        if (stored != null) { downloadGroups(profile, kind); stored.second } else downloadGroups(profile, kind).await()
    }

    @Synchronized
    private fun downloadGroups(profile: SavedPlaylist, kind: String, force: Boolean = false): Deferred<List<TvCategory>> {
        val key = key(profile, kind)
        groups[key]?.takeIf { !force && fresh(it.first) }?.let { return CompletableDeferred(it.second) }
        groupDownloads[key]?.takeIf { it.isActive }?.let { return it }
        return scope.async(Dispatchers.IO, CoroutineStart.LAZY) {
            val client = XtreamClient(profile.credentials)
            val list = if (kind == "movie") client.vodCategories() else client.seriesCategories()
            val time = now()
            val json = JSONObject().put("time", time).put("groups", JSONArray().apply {
                list.forEach { category -> put(JSONObject().put("id", category.id).put("name", category.name)) }
            }).toString().toByteArray()
            val file = AtomicFile(File(folder, "$key.json"))
            val stream = file.startWrite()
            // failWrite discards the partial file. The rethrow leaves the in-memory copy untouched
            // and fails every awaiter.
            try { stream.write(json); file.finishWrite(stream) } catch (e: Exception) { file.failWrite(stream); throw e }
            synchronized(this@LfxVodLibrary) { groups[key] = time to list }
            list
        }.also { d ->
            groupDownloads[key] = d
            d.invokeOnCompletion { synchronized(this@LfxVodLibrary) { if (groupDownloads[key] === d) groupDownloads.remove(key) } }
            d.start()
        }
    }

    /**
     * Both forced downloads are started before either is awaited, so they run concurrently. The
     * result is the number of titles.
     */
    suspend fun refresh(profile: SavedPlaylist, kind: String): Int {
        require(kind in setOf("movie", "series"))
        val catalogueDownload = download(profile, kind, true)
        val groupDownload = downloadGroups(profile, kind, true)
        val catalogue = catalogueDownload.await()
        groupDownload.await()
        // Rebuilding the index here spares the next search from paying for it.
        withContext(Dispatchers.Default) { index(profile, kind, catalogue) }
        return catalogue.size
    }

    /**
     * The two kinds warm one after the other, each doing categories, then titles, then the index.
     */
    fun warm(profile: SavedPlaylist) = scope.launch {
        listOf("movie", "series").forEach { kind ->
            // A failure for one kind is ignored so the other kind still warms.
            try {
                categories(profile, kind)
                val list = titles(profile, kind)
                withContext(Dispatchers.Default) { index(profile, kind, list) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }

    suspend fun forget(profile: SavedPlaylist) {
        val id = id(profile)
        synchronized(this) { listOf("movie", "series").forEach { kind ->
            downloads.remove(key(profile, kind))?.cancel()
            groupDownloads.remove(key(profile, kind))?.cancel()
            groups.remove(key(profile, kind)); synchronized(indexes) { indexes.remove(key(profile, kind)) }
        } }
        withContext(Dispatchers.IO) {
            cache.deletePlaylist(id)
            // These names match key(), so they are the same files that categories and
            // downloadGroups use.
            listOf("movie", "series").forEach { AtomicFile(File(folder, "$id-$it.json")).delete() }
        }
    }

    /** Playlist id plus a SHA-256 hex digest of its server, username and password. */
    private fun id(profile: SavedPlaylist): String {
        // Any change to the credentials produces a new id, so data cached under the old
        // credentials is never reused.
        val source = "${profile.credentials.server}|${profile.credentials.username}|${profile.credentials.password}"
        val hash = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        // SHA-256 yields 32 bytes, which become 64 lowercase hex characters after the playlist id.
        return "${profile.id}-${hash.joinToString("") { "%02x".format(it) }}"
    }

    suspend fun search(profile: SavedPlaylist, kind: String, query: String): List<VodTitle> = run {
        // A query with no tokens returns early, without loading titles.
        val tokens = VodSearch.tokens(query); if (tokens.isEmpty()) return@run emptyList()
        val list = titles(profile, kind)
        withContext(Dispatchers.Default) {
            val prepared = index(profile, kind, list)
            // A title matches when every token is a substring of its normalized name and year.
            // Scanning stops after the first 200 matches, in catalogue order.
            list.indices.asSequence()
                .filter { coroutineContext.ensureActive(); tokens.all(prepared.text[it]::contains) }
                .map { list[it] }.take(200).toList()
        }
    }
}
