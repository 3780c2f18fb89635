/*
 * Returns reordered copies of a playlist list, either by moving one entry by id or by sorting
 * names without regard to case.
 */
package com.melnorel.tv

object LfxPlaylistOrder {
    fun move(profiles: List<SavedPlaylist>, id: String, destination: Int): List<SavedPlaylist> {
        val updated = profiles.toMutableList()
        val index = updated.indexOfFirst { it.id == id }
        // An unknown id returns the input list itself, unchanged.
        if (index < 0) return profiles
        val item = updated.removeAt(index)
        // The destination is clamped after removal, so -1 moves the entry first and any too-large
        // value moves it last.
        updated.add(destination.coerceIn(0, updated.size), item)
        return updated
    }

    fun byName(profiles: List<SavedPlaylist>, descending: Boolean = false): List<SavedPlaylist> =
        if (descending) profiles.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.name })
        else profiles.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
}
