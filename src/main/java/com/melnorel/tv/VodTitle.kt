package com.melnorel.tv

/**
 * A title in the VOD catalog.
 */
data class VodTitle(
    val id: Int,
    val name: String,
    val categoryId: String,
    val poster: String,
    val extension: String = "mp4",
    val year: String = "",
    val kind: String,
    val addedAt: Long = 0
)
