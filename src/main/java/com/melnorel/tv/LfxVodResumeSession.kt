/*
 * Watches an ExoPlayer while a video opens, seeks once to a saved position on the first ready
 * state, and reports status text and failures through callbacks. A 30-second handler timeout is
 * rearmed on buffering and cancelled on ready, playing, failure or dispose. canSaveProgress
 * becomes true only once playback runs with no seek pending. dispose detaches the listener.
 */
package com.melnorel.tv

import android.os.Handler
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class LfxVodResumeSession(
    private val player: ExoPlayer,
    private val handler: Handler,
    startPositionMs: Long,
    private val status: (String?) -> Unit,
    private val failed: () -> Unit
) : Player.Listener {
    /**
     * A negative start is clamped to 0, meaning play from the beginning.
     */
    private var pendingPosition = startPositionMs.coerceAtLeast(0)
    private var disposed = false
    private var opening = true
    /**
     * While in the background, the timeout is not armed and failed is not called.
     */
    private var foreground = true
    /**
     * Makes failed run at most once per session.
     */
    private var reportedFailure = false
    var canSaveProgress = false
        private set

    private val timeout = Runnable {
        if (!disposed && foreground && player.playbackState != Player.STATE_READY && player.playbackState != Player.STATE_ENDED) {
            reportFailure("Playback is taking too long. Retry keeps your saved position.")
        }
    }

    init {
        player.addListener(this)
        status(if (pendingPosition > 0) "Opening your movie to resume…" else "Opening stream…")
        handler.postDelayed(timeout, 30000L)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (disposed) return
        if (playbackState == Player.STATE_READY && opening) {
            opening = false
            // The target is cleared before seeking so onIsPlayingChanged can enable saving. For
            // example, target 90000 with duration 60000 seeks to 59000.
            val target = pendingPosition
            pendingPosition = 0
            if (target > 0) {
                // A stream that cannot seek is paused and reported, rather than played from the
                // start.
                if (!player.isCurrentMediaItemSeekable) {
                    reportFailure("This stream cannot resume at a saved position. You can start over.")
                    player.pause()
                    return
                }
                // For a duration of 0 or less, the raw target is used.
                val duration = player.duration
                status("Resuming from your saved position…")
                player.seekTo(if (duration > 0) target.coerceAtMost((duration - 1000).coerceAtLeast(0)) else target)
                // Later state changes skip this block, because opening is now false.
                return
            }
        }
        if (playbackState == Player.STATE_BUFFERING) {
            // Every buffering event restarts the full 30-second window.
            status(if (canSaveProgress) "Buffering…" else "Resuming playback…")
            handler.removeCallbacks(timeout)
            handler.postDelayed(timeout, 30000L)
        } else if (playbackState == Player.STATE_READY) {
            handler.removeCallbacks(timeout)
            status(null)
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!disposed && isPlaying && !opening && pendingPosition == 0L) {
            canSaveProgress = true
            handler.removeCallbacks(timeout)
            status(null)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (!disposed) reportFailure("This stream could not play. Retry keeps your saved position.")
    }

    private fun reportFailure(message: String) {
        handler.removeCallbacks(timeout)
        status(message)
        // The status is always shown, but failed fires only once and only in the foreground.
        if (foreground && !reportedFailure) {
            reportedFailure = true
            failed()
        }
    }

    fun setForeground(value: Boolean) {
        foreground = value
        handler.removeCallbacks(timeout)
        // Returning to the foreground reports an error that was raised while in the background,
        // when failed was skipped.
        if (value && player.playerError != null) {
            reportFailure("This stream could not play. Retry keeps your saved position.")
        } else if (value && player.playbackState == Player.STATE_BUFFERING) {
            handler.postDelayed(timeout, 30000L)
        }
    }

    fun dispose() {
        // The flag guards the callbacks against events that arrive late.
        disposed = true
        handler.removeCallbacks(timeout)
        player.removeListener(this)
    }
}
