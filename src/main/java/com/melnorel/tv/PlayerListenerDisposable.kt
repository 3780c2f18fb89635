/*
 * Detaches the given listener from an ExoPlayer when the disposable effect that registered it
 * ends.
 */
package com.melnorel.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        // Only the listener instance passed in is removed.
        player.removeListener(listener)
    }
}
