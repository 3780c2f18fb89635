/*
 * Turns raw player and network values into short user-facing labels for a playback diagnostics
 * view. Each function is stateless and picks its label through a when chain in which the first
 * matching branch wins.
 */
package com.melnorel.tv

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.util.Locale

object PlaybackDiagnosticsPolicy {
    fun streamKind(format: String): String = when (format.lowercase()) {
        "m3u8" -> "HLS (.m3u8)"
        "ts" -> "MPEG-TS (.ts)"
        else -> "Other"
    }

    fun playbackState(code: Int, playWhenReady: Boolean, hasError: Boolean): String = when {
        // Pause is tested before the error flag, so a paused player that also has an error still
        // reads Paused.
        !playWhenReady -> "Paused"
        hasError -> "Playback error"
        code == Player.STATE_BUFFERING -> "Buffering"
        code == Player.STATE_READY -> "Playing"
        code == Player.STATE_ENDED -> "Stream ended"
        code == Player.STATE_IDLE -> "Waiting to connect"
        else -> "Unknown"
    }

    fun bufferedTime(durationMs: Long): String {
        // Negative values and anything over one hour (3,600,000 ms) count as invalid; otherwise
        // 2,500 ms gives 2.5 seconds.
        if (durationMs < 0 || durationMs > 3_600_000L) return "Not available"
        return String.format(Locale.US, "%.1f seconds", durationMs / 1000.0)
    }

    /**
     * Either dimension at zero or below means no video size is known yet.
     */
    fun resolution(width: Int, height: Int): String =
        if (width <= 0 || height <= 0) "Not detected" else "$width x $height"

    /**
     * Any HTTP status takes precedence over the player error code, so a 404 arriving with a
     * network error code is reported as the 404.
     */
    fun errorReason(errorCode: Int, httpStatus: Int?): String = when {
        httpStatus == 401 || httpStatus == 403 -> "Provider denied access (HTTP $httpStatus)"
        httpStatus == 404 -> "Channel unavailable (HTTP 404)"
        httpStatus == 408 -> "Provider timed out (HTTP 408)"
        httpStatus == 429 -> "Provider is limiting requests (HTTP 429)"
        httpStatus != null && httpStatus in 500..599 -> "Provider temporarily unavailable (HTTP $httpStatus)"
        // Statuses not matched above fall through here, so 418 gives Provider response HTTP 418.
        httpStatus != null -> "Provider response HTTP $httpStatus"
        errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Network connection interrupted"
        errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "Stream could not be loaded"
        else -> "Player cannot open this stream (code $errorCode)"
    }
}
