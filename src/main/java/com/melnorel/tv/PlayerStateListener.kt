/*
 * Mirrors ExoPlayer events into three Compose states: whether playback is ready, whether play is
 * requested, and the latest error text. Composables that read these states recompose as the player
 * changes.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerStateListener(
    private val ready: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val playing: MutableState<Boolean>,
    private val failure: MutableState<String?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Ready once the player is buffered or has reached the end.
        ready.value = playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Reads playWhenReady rather than isPlaying, so a buffering stall leaves playing true for
        // as long as play is still requested.
        playing.value = player.playWhenReady
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        playing.value = playWhenReady
    }

    override fun onPlayerError(error: PlaybackException) {
        // Falls back to a fixed message when the error has no localized text.
        failure.value = error.localizedMessage ?: "Unsupported video stream or codec"
    }
}
