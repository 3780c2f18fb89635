/*
 * On disposal it first clears the current player callback by passing null. Only when ownsPlayer is
 * true does it then detach local recovery, unregister the player from PlaybackRegistry and release
 * it, in that order.
 */
package com.melnorel.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

private class StreamVideoDisposeEffect(
    private val ownsPlayer: Boolean,
    private val localRecovery: LivePlaybackRecovery?,
    private val player: ExoPlayer,
    private val currentPlayerCallback: State<((ExoPlayer?) -> Unit)?>
) : DisposableEffectResult {
    override fun dispose() {
        currentPlayerCallback.value?.invoke(null)
        if (ownsPlayer) {
            localRecovery?.detach()
            PlaybackRegistry.unregister(player)
            player.release()
        }
    }
}
