/*
 * Copies the player's play-when-ready flag into Compose state on each change, ignoring the reason
 * code.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlayerReadyListener(private val playWhenReady: MutableState<Boolean>) : Player.Listener {
    override fun onPlayWhenReadyChanged(ready: Boolean, reason: Int) {
        playWhenReady.value = ready
    }
}
