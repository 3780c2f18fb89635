/*
 * When the effect is disposed, removes the player from PlaybackRegistry first, then releases it.
 */
package com.melnorel.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class LfxRecordingPlayerDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        PlaybackRegistry.unregister(player)
        player.release()
    }
}
