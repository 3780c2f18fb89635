/*
 * Persists an ordered list of favorite channels for all playlists as one JSON array in private
 * shared preferences. Each entry holds a playlist id, a channel id and an optional channel
 * snapshot. Reads go through entries(), which parses once and caches the list in loaded. Writes
 * other than restoreJson go through save(), which refreshes the cache before writing. On the first
 * read without the combined key, legacy per-playlist keys are merged and saved. toggle and move
 * call onChanged after saving.
 */
package com.melnorel.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class LfxFavoritesStore(context: Context) {
    private val prefs = context.getSharedPreferences("lfx_favorites_v1", Context.MODE_PRIVATE)
    private val globalKey = "all_playlists_v2"
    /**
     * Parsed entries are cached here, and null makes the next entries() call reparse preferences.
     */
    private var loaded: List<LfxFavorite>? = null
    var onChanged: (() -> Unit)? = null

    /**
     * entries() runs first so that a pending legacy migration has written the combined key before
     * it is read back.
     */
    fun backupJson(): String = entries().let { prefs.getString(globalKey, "[]") ?: "[]" }

    fun restoreJson(json: String) {
        // The array is parsed only to validate it, so malformed JSON throws before anything is
        // stored.
        JSONArray(json)
        // commit writes synchronously, and clearing loaded makes the next read parse the restored
        // text.
        prefs.edit().putString(globalKey, json).commit()
        loaded = null
    }

    fun replaceFromSync(entries: List<LfxFavorite>) {
        // Among duplicate playlist and channel pairs, the first occurrence is kept.
        save(entries.distinctBy { it.playlistId to it.channelId })
    }

    fun entries(): List<LfxFavorite> {
        loaded?.let { return it }
        val result = if (!prefs.contains(globalKey)) {
            // Migrate legacy per-playlist keys into the combined list
            prefs.all.keys
                .filter { it.startsWith("favorites_") }
                .sorted()
                .flatMap { key ->
                    try {
                        JSONArray(prefs.getString(key, "[]") ?: "[]").let { array ->
                            (0 until array.length()).mapNotNull { index ->
                                array.optInt(index, -1).takeIf { it > 0 }?.let {
                                    LfxFavorite(key.removePrefix("favorites_"), it, null)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        emptyList()
                    }
                }
                .distinctBy { it.playlistId to it.channelId }
                .also(::save)
        } else {
            try {
                val array = JSONArray(prefs.getString(globalKey, "[]") ?: "[]")
                (0 until array.length()).mapNotNull { index ->
                    val value = array.optJSONObject(index) ?: return@mapNotNull null
                    val playlist = value.optString("playlist")
                    val id = value.optInt("id", -1)
                    // optString gives "" when a field is absent, so objects with no playlist or
                    // with an id of 0 or less are dropped.
                    if (playlist.isBlank() || id <= 0) return@mapNotNull null
                    LfxFavorite(
                        playlist,
                        id,
                        value.optJSONObject("channel")?.let {
                            // The snapshot takes the entry's id because save does not store a
                            // channel id inside it; absent fields become empty strings or 0.
                            TvChannel(
                                id = id,
                                title = it.optString("title"),
                                categoryId = it.optString("category"),
                                logo = it.optString("logo"),
                                number = it.optInt("number"),
                                epgId = it.optString("epgId"),
                                directUrl = it.optString("directUrl")
                            )
                        }
                    )
                }.distinctBy { it.playlistId to it.channelId }
            } catch (e: Exception) {
                // A corrupt combined array yields an empty list, which is cached; the stored text
                // stays as it is until the next save.
                emptyList()
            }
        }
        return result.also { loaded = it }
    }

    fun ids(playlistId: String): List<Int> =
        entries().filter { it.playlistId == playlistId }.map { it.channelId }

    fun contains(playlistId: String, channelId: Int): Boolean =
        entries().any { it.playlistId == playlistId && it.channelId == channelId }

    fun remember(playlistId: String, channel: TvChannel) {
        val current = entries()
        // A write happens only when the channel is already a favorite and its stored snapshot
        // differs by equals; no change notification is sent.
        val needsRemember = current.any {
            it.playlistId == playlistId && it.channelId == channel.id && it.channel != channel
        }
        if (!needsRemember) return
        save(current.map {
            if (it.playlistId == playlistId && it.channelId == channel.id) {
                it.copy(channel = channel)
            } else it
        })
    }

    fun toggle(playlistId: String, channel: TvChannel): Boolean {
        val current = entries().toMutableList()
        // Every matching entry is removed; the return value is true when the channel was added and
        // false when it was removed, and new favorites go at the end.
        val removed = current.removeAll { it.playlistId == playlistId && it.channelId == channel.id }
        if (!removed) current.add(LfxFavorite(playlistId, channel.id, channel))
        save(current)
        onChanged?.invoke()
        return !removed
    }

    fun move(playlistId: String, channelId: Int, delta: Int) {
        val current = entries().toMutableList()
        val index = current.indexOfFirst { it.playlistId == playlistId && it.channelId == channelId }
        if (index < 0) return
        // The target is clamped: with 4 entries, index 1 and delta -5 gives 0, and an overshoot
        // past the end lands on index 3.
        val next = (index + delta).coerceIn(0, current.lastIndex)
        if (index == next) return
        val item = current.removeAt(index)
        current.add(next, item)
        save(current)
        onChanged?.invoke()
    }

    private fun save(entries: List<LfxFavorite>) {
        // The cache gets its own copy, so later changes to a caller's mutable list do not alter
        // it.
        loaded = entries.toList()
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject().put("playlist", entry.playlistId).put("id", entry.channelId).apply {
                entry.channel?.let { snapshot ->
                    put("channel", JSONObject()
                        .put("title", snapshot.title)
                        .put("category", snapshot.categoryId)
                        .put("logo", snapshot.logo)
                        .put("number", snapshot.number)
                        .put("epgId", snapshot.epgId)
                        .put("directUrl", snapshot.directUrl))
                }
            })
        }
        // apply writes in the background, and reads stay consistent because loaded already holds
        // the new list.
        prefs.edit().putString(globalKey, array.toString()).apply()
    }
}
