package com.melnorel.tv

import android.content.Context

/** Which categories the user hid, per playlist and section ("live", "movie", "series"). */
class LfxCategoryPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("lfx_category_visibility", Context.MODE_PRIVATE)

    private fun key(playlistId: String, kind: String) = "hidden_${playlistId}_$kind"

    fun hidden(playlistId: String, kind: String): Set<String> = prefs.getStringSet(key(playlistId, kind), emptySet()).orEmpty()

    fun enabled(playlistId: String, kind: String, categoryId: String): Boolean = categoryId !in hidden(playlistId, kind)

    /** A section is off when the user hid it as a whole. */
    fun sectionEnabled(playlistId: String, kind: String): Boolean = prefs.getBoolean("section_${playlistId}_$kind", true)

    fun setHidden(playlistId: String, kind: String, categoryId: String, hide: Boolean) {
        val next = hidden(playlistId, kind).toMutableSet().apply { if (hide) add(categoryId) else remove(categoryId) }
        prefs.edit().putStringSet(key(playlistId, kind), next).apply()
    }
}
