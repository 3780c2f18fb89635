/*
 * Maps the three media remote key codes to transport actions, with any other key giving null so
 * callers can ignore it, then turns an action into the next play-when-ready flag and the button
 * label.
 */
package com.melnorel.tv

import android.view.KeyEvent

object FullscreenPlaybackPolicy {
    fun transportActionForKeyCode(code: Int): FullscreenTransportAction? = when (code) {
        KeyEvent.KEYCODE_MEDIA_PLAY -> FullscreenTransportAction.PLAY
        KeyEvent.KEYCODE_MEDIA_PAUSE -> FullscreenTransportAction.PAUSE
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> FullscreenTransportAction.TOGGLE
        else -> null
    }

    fun nextPlayWhenReady(isReady: Boolean, action: FullscreenTransportAction): Boolean =
        when (action) {
            FullscreenTransportAction.PLAY -> true
            FullscreenTransportAction.PAUSE -> false
            FullscreenTransportAction.TOGGLE -> !isReady
        }

    fun buttonLabel(playWhenReady: Boolean): String = if (playWhenReady) "Ⅱ Pause" else "▶ Resume"
}
