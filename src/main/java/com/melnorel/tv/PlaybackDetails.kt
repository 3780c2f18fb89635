/*
 * Holds ready-to-show playback status text and whether retry is offered.
 */
package com.melnorel.tv

data class PlaybackDetails(
    val state: String,
    val resolution: String,
    val buffer: String,
    val recovery: String,
    val attempts: String,
    val issue: String?,
    val canRetry: Boolean,
)
