/*
 * Keeps the saved playlists as one JSON array string in private preferences. read parses the whole
 * array, save rewrites it whole, and add appends one entry and saves the result, so callers pass
 * the current list back in to keep its order.
 */
package com.melnorel.tv

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The saved playlists, in the user's order, kept in private preferences. */
class PlaylistVault(context: Context) {
    private val prefs = context.getSharedPreferences("lfx_playlists", Context.MODE_PRIVATE)

    fun read(): List<SavedPlaylist> {
        // Unparseable stored text yields an empty list; entries that are not objects are skipped,
        // and missing text fields read as empty.
        val array = runCatching { JSONArray(prefs.getString("playlists", "[]")) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val item = array.optJSONObject(i) ?: return@mapNotNull null
            SavedPlaylist(
                item.getString("id"),
                item.optString("name"),
                XtreamCredentials(item.optString("server"), item.optString("user"), item.optString("pass"), item.optBoolean("m3u")),
            )
        }
    }

    fun save(playlists: List<SavedPlaylist>) {
        val array = JSONArray()
        playlists.forEach {
            array.put(
                JSONObject().put("id", it.id).put("name", it.name)
                    .put("server", it.credentials.server).put("user", it.credentials.username)
                    .put("pass", it.credentials.password).put("m3u", it.credentials.m3u)
            )
        }
        prefs.edit().putString("playlists", array.toString()).apply()
    }

    /** Saves [current] with a new playlist appended (a blank name becomes "Playlist", as an edit does) and returns that list. */
    fun add(current: List<SavedPlaylist>, name: String, credentials: XtreamCredentials): List<SavedPlaylist> {
        // Example: a name of "  Sports " is stored as "Sports", and "   " as "Playlist"; the id is
        // a fresh random UUID.
        val next = current + SavedPlaylist(UUID.randomUUID().toString(), name.trim().ifBlank { "Playlist" }, credentials)
        save(next)
        return next
    }
}
