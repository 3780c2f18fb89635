/*
 * Detaches a listener from the live ExoPlayer when the disposable effect that registered it ends.
 */
package com.melnorel.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class LivePlayerListenerDisposable(
    private val live: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        // Only the listener instance passed in is removed.
        live.removeListener(listener)
    }
}
