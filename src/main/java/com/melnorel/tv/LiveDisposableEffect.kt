/*
 * Effect cleanup: detaches the recovery helper, then unregisters and releases the player; null
 * members are skipped.
 */
package com.melnorel.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LiveDisposableEffect(
    private val liveRecovery: LivePlaybackRecovery?,
    private val live: ExoPlayer?
) : DisposableEffectResult {
    override fun dispose() {
        liveRecovery?.detach()
        live?.let { PlaybackRegistry.unregister(it); it.release() }
    }
}
