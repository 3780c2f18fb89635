package com.melnorel.tv

import org.json.JSONArray

/**
 * A VOD title, optionally narrowed to one episode. The keys are JSON string
 * lists, so ids containing separators cannot collide.
 */
data class VodWatchItem(
    val playlistId: String,
    val title: VodTitle,
    val episode: VodEpisode? = null
) {
    val contentKey: String
        get() = JSONArray(listOf(playlistId, title.kind, title.id)).toString()

    val key: String
        get() = JSONArray(listOf(playlistId, title.kind, title.id, episode?.id.orEmpty())).toString()

    val label: String
        get() = episode?.let { "S${it.season} · E${it.number}  ${it.title}" } ?: title.name
}
