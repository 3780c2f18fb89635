/*
 * Groups updated and failed entries, with optional reasons keyed by entry.
 */
package com.melnorel.tv

data class LfxPlaylistUpdateResult(
    val updated: List<String>,
    val failed: List<String>,
    val reasons: Map<String, String> = emptyMap()
)
