/*
 * Keeps video watch progress in memory and persists it as one JSON string in private
 * SharedPreferences. Records are keyed by item.key, while heads maps each contentKey to the record
 * key that currently represents that title, such as the episode to resume. Construction loads the
 * saved state. Every mutating method updates both maps and then calls save, which trims the data
 * before writing.
 */
package com.melnorel.tv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LfxWatchStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lfx_watch_progress_v1", Context.MODE_PRIVATE)
    /**
     * Several record keys can share one contentKey, for example the episodes of one series.
     */
    private val records = mutableMapOf<String, VodWatchProgress>()
    /**
     * Maps a contentKey to a record key. Load and save drop any entry whose target record is
     * absent.
     */
    private val heads = mutableMapOf<String, String>()

    init {
        load()
    }

    private fun load() {
        // Unparseable stored JSON leaves both maps empty instead of failing construction.
        val root = try { JSONObject(prefs.getString("history", "{}") ?: "{}") } catch (_: Exception) { return }
        val array = root.optJSONArray("items") ?: JSONArray()
        // Each entry is parsed in its own try, so one malformed entry is skipped without losing
        // the rest.
        for (i in 0 until array.length()) try {
            val value = array.getJSONObject(i); val titleJson = value.getJSONObject("title")
            val title = VodTitle(titleJson.getInt("id"), titleJson.getString("name"), titleJson.optString("category"), titleJson.optString("poster"), titleJson.optString("extension", "mp4"), titleJson.optString("year"), titleJson.getString("kind"))
            val episodeJson = value.optJSONObject("episode")
            val episode = episodeJson?.let { VodEpisode(it.getString("id"), it.optString("title"), it.optInt("season"), it.optInt("number"), it.optString("extension", "mp4"), it.optString("description"), it.optString("thumbnail"), it.optString("duration")) }
            val item = VodWatchItem(value.getString("playlist"), title, episode)
            // Entries with a blank playlist or a kind other than movie or series are discarded.
            // Negative positions and durations are clamped to 0.
            if (item.playlistId.isBlank() || title.kind !in setOf("movie", "series")) continue
            records[item.key] = VodWatchProgress(item, value.optLong("position").coerceAtLeast(0L), value.optLong("duration").coerceAtLeast(0L), value.optLong("updated"), value.optBoolean("completed"), value.optBoolean("upNext"))
        } catch (_: Exception) {}
        try {
            val headObject = root.optJSONObject("heads") ?: return
            val headKeys = headObject.keys()
            while (headKeys.hasNext()) {
                val contentKey = headKeys.next()
                // A head is restored only when it points at a record that actually loaded.
                headObject.optString(contentKey).takeIf(records::containsKey)?.let { heads[contentKey] = it }
            }
        } catch (_: Exception) {}
    }

    fun get(item: VodWatchItem) = records[item.key]
    fun latest(playlistId: String, title: VodTitle) = run {
        val contentKey = VodWatchItem(playlistId, title).contentKey
        // Prefers the head record. Otherwise it takes the newest record sharing the contentKey, or
        // null if there is none.
        heads[contentKey]?.let(records::get) ?: records.values.filter { it.item.contentKey == contentKey }.maxByOrNull { it.updatedAt }
    }

    /**
     * Only titles with a head appear here, so hide removes a title from this list without deleting
     * its progress. The result is newest first.
     */
    fun unfinished() = heads.values.mapNotNull { records[it] }
        .filter { !it.completed && (it.positionMs >= 5000L || it.upNext) }.sortedByDescending { it.updatedAt }

    fun record(item: VodWatchItem, positionMs: Long, durationMs: Long, ended: Boolean = false, next: VodWatchItem? = null, sync: Boolean = false) {
        val current = records[item.key]; val position = positionMs.coerceAtLeast(0L)
        // A non-positive duration reuses the stored one, e.g. 0 with a stored 1,800,000 keeps
        // 1,800,000.
        val duration = if (durationMs > 0L) durationMs else current?.durationMs ?: 0L
        // Positions under 5 s are ignored unless playback ended, so a brief start does not
        // overwrite earlier progress.
        if (!ended && position < 5000L) return
        // Watching at least 95% of a known duration counts as completed
        val completed = ended || duration > 0L && position.toDouble() / duration >= 0.95
        // For example, 1,710,000 of 1,800,000 ms is exactly 0.95 and counts as completed.
        val now = System.currentTimeMillis()
        records[item.key] = VodWatchProgress(item, position, duration, now, completed)
        heads[item.contentKey] = item.key
        if (completed && next != null) {
            val nextCurrent = records[next.key]
            // A next item that was already started and unfinished keeps its position and is only
            // bumped. Otherwise it becomes a fresh up-next record at 0. The now + 1 timestamp
            // sorts it ahead of the finished item.
            records[next.key] = if (nextCurrent != null && !nextCurrent.completed && nextCurrent.positionMs >= 5000L) {
                nextCurrent.copy(updatedAt = now + 1L)
            } else VodWatchProgress(next, 0L, 0L, now + 1L, upNext = true)
            // Moves the head so resuming and the unfinished list point at the next item.
            heads[item.contentKey] = next.key
        }
        save(sync)
    }

    fun startOver(item: VodWatchItem) {
        // Resets position and duration to 0 and writes synchronously.
        records[item.key] = VodWatchProgress(item, 0L, 0L, System.currentTimeMillis())
        heads[item.contentKey] = item.key; save(sync = true)
    }

    fun markWatched(profile: String, title: VodTitle, completed: Boolean) {
        // Reuses the item of the latest record, which may be an episode, or falls back to a
        // title-level item.
        val current = latest(profile, title); val item = current?.item ?: VodWatchItem(profile, title)
        // Marking as completed keeps the old position, while marking as unwatched resets it to 0.
        records[item.key] = VodWatchProgress(item, if (completed && current != null) current.positionMs else 0L, current?.durationMs ?: 0L, System.currentTimeMillis(), completed)
        heads[item.contentKey] = item.key
        save(sync = true)
    }

    /**
     * The record stays stored and reappears once record, startOver or markWatched sets a head
     * again.
     */
    fun hide(item: VodWatchItem) { heads.remove(item.contentKey); save(sync = true) }

    private fun save(sync: Boolean) {
        // Keep only the 200 most recently updated records and the heads pointing at them
        val retained = records.values.sortedByDescending { it.updatedAt }.take(200).mapTo(HashSet()) { it.item.key }
        records.keys.retainAll(retained); heads.entries.removeAll { it.value !in retained }
        val values = JSONArray()
        records.values.forEach { value ->
            val item = value.item; val title = item.title
            values.put(JSONObject().put("playlist", item.playlistId).put("title", JSONObject()
                .put("id", title.id).put("name", title.name).put("kind", title.kind).put("category", title.categoryId)
                .put("poster", title.poster).put("extension", title.extension).put("year", title.year))
                .put("position", value.positionMs).put("duration", value.durationMs).put("updated", value.updatedAt)
                .put("completed", value.completed).put("upNext", value.upNext).also { json ->
                    item.episode?.let { episode -> json.put("episode", JSONObject()
                        .put("id", episode.id).put("title", episode.title).put("season", episode.season)
                        .put("number", episode.number).put("extension", episode.extension)
                        .put("description", episode.description).put("thumbnail", episode.thumbnail)
                        .put("duration", episode.duration)) }
                })
        }
        val root = JSONObject().put("items", values).put("heads", JSONObject(heads.toMap()))
        // With sync set, commit writes before returning. Otherwise apply writes in the background.
        prefs.edit().putString("history", root.toString()).also { if (sync) it.commit() else it.apply() }
    }
}
