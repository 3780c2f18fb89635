/*
 * A recording job; it starts as "scheduled", and the alarm receiver replaces it with "missed" or
 * "failed" copies.
 */
package com.melnorel.tv

data class LfxRecording(
    val id: String,
    val playlistId: String,
    val channelId: Int,
    val title: String,
    val startsAt: Long,
    val endsAt: Long,
    val status: String = "scheduled",
    val fileName: String = "",
    val error: String = ""
)
