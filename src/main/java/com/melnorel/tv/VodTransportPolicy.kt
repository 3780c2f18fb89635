/*
 * Computes playback-speed cycling, speed labels, clamped seek targets, progress fractions and time
 * strings from plain numbers, with no shared state.
 */
package com.melnorel.tv

import kotlin.math.abs

object VodTransportPolicy {
    private val speeds = listOf(1.0f, 1.25f, 1.5f, 2.0f, 0.5f)

    fun nextSpeed(current: Float): Float {
        val index = speeds.indexOfFirst { abs(it - current) < 0.01f }
        // A speed matching no list entry gives index -1, so the next step restarts at 1.0f; 0.5f,
        // the last entry, also wraps to 1.0f.
        val next = (index + 1).coerceAtLeast(0) % speeds.size
        return speeds[next]
    }

    fun speedLabel(speed: Float): String = when (speed) {
        1.0f -> "1.0x"
        1.25f -> "1.25x"
        1.5f -> "1.5x"
        2.0f -> "2.0x"
        0.5f -> "0.5x"
        else -> "${speed}x"
    }

    fun seekTarget(positionMs: Long, durationMs: Long, deltaMs: Long): Long {
        val moved = (positionMs + deltaMs).coerceAtLeast(0L)
        // A duration of zero or less only clamps at zero: position 5000 with delta -10000 gives 0.
        return if (durationMs > 0) moved.coerceAtMost(durationMs) else moved
    }

    fun progress(positionMs: Long, durationMs: Long): Float {
        if (durationMs <= 0) return 0f
        return (positionMs.toDouble() / durationMs).toFloat().coerceIn(0f, 1f)
    }

    fun formatTime(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        val secs = total % 60
        val mins = (total / 60) % 60
        val hours = total / 3600
        // 3725000 ms gives 1:02:05, while 65000 ms gives 01:05.
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, mins, secs)
        } else {
            "%02d:%02d".format(mins, secs)
        }
    }
}
