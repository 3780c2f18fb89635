package com.melnorel.tv

/** Last known playback position of one movie/series. */
data class VodWatchProgress(
    val item: VodWatchItem,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean = false,
    val upNext: Boolean = false
) {
    /** Playback fraction on the 0..1000 scale. */
    val progress: Int
        get() = if (durationMs > 0L) {
            ((positionMs.toDouble() / durationMs.toDouble()) * 1000.0).toInt().coerceIn(0, 1000)
        } else {
            0
        }
}
