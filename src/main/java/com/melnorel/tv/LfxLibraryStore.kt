/*
 * Keeps a per-profile watchlist of movies and series, plus explicit watched flags, in two
 * in-memory maps mirrored as one JSON string in shared preferences. The constructor parses that
 * string once, and toggle and setWatched change the maps and then rewrite the whole string through
 * save. Both maps use the same key, built from profile, kind and id.
 */
package com.melnorel.tv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Profile-scoped saved movies/series and watched state. */
class LfxLibraryStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lfx_library_v1", Context.MODE_PRIVATE)
    private val saved = LinkedHashMap<String, WatchlistEntry>()
    private val watched = LinkedHashMap<String, Boolean>()

    init {
        // A missing or malformed stored string falls back to an empty object, so a corrupt store
        // loads as empty instead of throwing.
        val root = runCatching { JSONObject(prefs.getString("library", "{}") ?: "{}") }.getOrDefault(JSONObject())
        val items = root.optJSONArray("watchlist") ?: JSONArray()
        repeat(items.length()) { index ->
            runCatching {
                val item = items.getJSONObject(index)
                val title = VodTitle(item.getInt("id"), item.getString("name"), item.optString("category"),
                    item.optString("poster"), item.optString("ext", "mp4"), item.optString("year"), item.getString("kind"))
                val profile = item.getString("playlist")
                if (profile.isNotBlank() && title.id > 0 && title.kind in listOf("movie", "series")) saved[key(profile, title)] = WatchlistEntry(profile, title)
            }
        }
        // Watched keys are loaded as stored, with no validation.
        root.optJSONObject("watched")?.let { o -> o.keys().forEach { watched[it] = o.optBoolean(it) } }
    }

    /**
     * JSON encoding escapes the strings, so distinct triples such as ["p1","movie",42] and
     * ["p1","series",42] always give distinct keys.
     */
    private fun key(profile: String, title: VodTitle) = JSONArray(listOf(profile, title.kind, title.id)).toString()
    /**
     * Reversed insertion order puts the most recently added title first; a title removed and added
     * again moves to the front.
     */
    fun entries(): List<WatchlistEntry> = saved.values.toList().asReversed()
    fun contains(profile: String, title: VodTitle) = saved.containsKey(key(profile, title))
    fun toggle(profile: String, title: VodTitle): Boolean {
        val k = key(profile, title)
        // A null from remove means the key was absent, so the title is added; otherwise the
        // removal itself un-saves it.
        val added = saved.remove(k) == null
        if (added) saved[k] = WatchlistEntry(profile, title)
        save(); return added
    }
    /**
     * A stored flag wins, and a title never marked returns the caller's automatic value.
     */
    fun isWatched(profile: String, title: VodTitle, automatic: Boolean = false) = watched[key(profile, title)] ?: automatic
    fun setWatched(profile: String, title: VodTitle, value: Boolean) {
        watched[key(profile, title)] = value; save()
    }

    private fun save() {
        val items = JSONArray()
        saved.values.forEach { entry -> items.put(JSONObject().put("playlist", entry.playlistId).put("id", entry.title.id).put("kind", entry.title.kind).put("name", entry.title.name).put("category", entry.title.categoryId).put("poster", entry.title.poster).put("ext", entry.title.extension).put("year", entry.title.year)) }
        // The whole library is rewritten on every change, and apply writes it asynchronously.
        prefs.edit().putString("library", JSONObject().put("watchlist", items).put("watched", JSONObject(watched.toMap())).toString()).apply()
    }
}
