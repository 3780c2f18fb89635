package com.melnorel.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Tears down the VOD player when the player screen leaves composition: pause,
 * unregister, unhook the listener and release.
 */
internal class VodPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.pause()
        PlaybackRegistry.unregister(player)
        player.removeListener(listener)
        // Release comes last because the player must not be used after it. Pausing, unregistering
        // and unhooking the listener happen first.
        player.release()
    }
}
