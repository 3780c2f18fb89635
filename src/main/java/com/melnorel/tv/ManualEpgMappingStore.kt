/*
 * Stores, per playlist name, a map from target channel id to source channel id as a JSON string in
 * private SharedPreferences, along with a per-playlist flag. Writes read the stored map back
 * through get, change it and save the whole string again, so any invalid stored entries are
 * dropped on every write.
 */
package com.melnorel.tv

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject

internal class ManualEpgMappingStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lfx_manual_epg_v1", Context.MODE_PRIVATE)
    private fun key(playlist: String) = "matches_$playlist"
    fun get(playlist: String): Map<Int, Int> {
        // Stored text that fails to parse yields an empty map instead of an error.
        val json = runCatching { JSONObject(prefs.getString(key(playlist), "{}") ?: "{}") }.getOrNull() ?: return emptyMap()
        return buildMap {
            // Entries with non-integer keys, non-positive ids or self-mappings are skipped, so
            // {"5":7,"x":3,"4":4} yields {5=7}.
            json.keys().forEach { idText -> val id = idText.toIntOrNull() ?: return@forEach; val epg = json.optInt(idText, 0); if (id > 0 && epg > 0 && id != epg) put(id, epg) }
        }
    }

    fun put(playlist: String, target: Int, source: Int) {
        require(target > 0 && source > 0 && target != source)
        // Map addition replaces any source already stored for the same target.
        val json = JSONObject(); (get(playlist) + (target to source)).forEach { (id, epg) -> json.put(id.toString(), epg) }
        prefs.edit { putString(key(playlist), json.toString()) }
    }

    fun remove(playlist: String, target: Int) {
        val json = JSONObject(); get(playlist).filterKeys { it != target }.forEach { (id, epg) -> json.put(id.toString(), epg) }
        prefs.edit { putString(key(playlist), json.toString()) }
    }

    fun manualFirst(playlist: String) = prefs.getBoolean("manual_first_$playlist", false)
    fun setManualFirst(playlist: String, enabled: Boolean) = prefs.edit { putBoolean("manual_first_$playlist", enabled) }
    fun clear(playlist: String) = prefs.edit { remove(key(playlist)).remove("manual_first_$playlist") }
}
