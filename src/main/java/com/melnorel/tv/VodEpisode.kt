/*
 * Describes one episode by season and number; description, thumbnail and duration default to empty
 * strings.
 */
package com.melnorel.tv

data class VodEpisode(
    val id: String,
    val title: String,
    val season: Int,
    val number: Int,
    val extension: String,
    val description: String = "",
    val thumbnail: String = "",
    val duration: String = ""
)
