package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

/**
 * Key handling for the VOD/series player.
 *
 * Media transport keys act once per press: the key is remembered on KeyDown,
 * repeats of the held key are swallowed, and the matching KeyUp releases it.
 * These keys always report handled.
 */
internal class VodPlayerKeyHandler(
    private val player: ExoPlayer,
    private val onBack: () -> Unit,
    private val heldMediaKey: MutableState<Key?>,
    private val playing: MutableState<Boolean>,
    private val openingCenterKeyHeld: MutableState<Boolean>,
    private val controlsOpen: MutableState<Boolean>,
    private val positionMs: MutableState<Long>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.key
        val type = event.type

        if (key == Key.MediaPlayPause || key == Key.MediaPlay || key == Key.MediaPause) {
            if (type == KeyEventType.KeyUp) {
                // Only the remembered key is cleared. A KeyUp from another transport key leaves
                // the held one in place.
                if (heldMediaKey.value == key) heldMediaKey.value = null
            } else if (type == KeyEventType.KeyDown) {
                // A held transport key keeps sending KeyDown, and only the first one acts. Holding
                // Play/Pause therefore toggles once instead of flickering.
                val sameKeyAlreadyHeld = heldMediaKey.value == key
                if (!sameKeyAlreadyHeld) {
                    heldMediaKey.value = key
                    when (key) {
                        Key.MediaPlayPause -> togglePause(player, playing)
                        Key.MediaPlay -> {
                            player.play()
                            playing.value = true
                        }
                        Key.MediaPause -> {
                            player.pause()
                            playing.value = false
                        }
                    }
                }
            }
            // Transport keys report handled for every event type, so no other handler sees them.
            return true
        }

        // Swallow the rest of the press that opened the controls, so its
        // repeats and key-up do not act on the freshly opened overlay.
        if ((key == Key.DirectionCenter || key == Key.Enter) && openingCenterKeyHeld.value) {
            if (type == KeyEventType.KeyUp) openingCenterKeyHeld.value = false
            return true
        }

        // The remaining keys act on KeyDown only, and their other events fall through unhandled.
        if (type != KeyEventType.KeyDown) return false

        // Back and Escape close the controls if they are open, and otherwise
        // leave the screen.
        if (key == Key.Back || key == Key.Escape) {
            // This check comes before the open-controls early return below, so Back still closes
            // the controls instead of being left to them.
            if (controlsOpen.value) {
                controlsOpen.value = false
            } else {
                onBack()
            }
            return true
        }

        // While the controls are open, leave the remaining keys to them.
        if (controlsOpen.value) return false

        return when (key) {
            Key.DirectionCenter, Key.Enter -> {
                // Remember the opening press so its matching key-up is swallowed.
                openingCenterKeyHeld.value = true
                controlsOpen.value = true
                true
            }
            Key.DirectionLeft -> {
                // Left steps back 10 s and Right jumps forward 30 s. The jumps are deliberately
                // uneven.
                seek(player, positionMs, -10_000L)
                true
            }
            Key.DirectionRight -> {
                seek(player, positionMs, 30_000L)
                true
            }
            else -> false
        }
    }
}
