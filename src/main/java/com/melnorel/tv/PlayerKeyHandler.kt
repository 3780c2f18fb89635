/*
 * Routes key events for a fullscreen player screen and returns true when it consumes an event.
 * Media play and pause keys go to controlPlayback, and a shared held-key state makes a held key
 * act only once. Other keys open or close the transport and recent-channel overlays, step channels
 * or call onBack, all by reading and writing MutableState flags that the caller shares with the
 * UI. While the details, split picker, record dialog or more overlay is open, key downs are left
 * unconsumed.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

class PlayerKeyHandler(
    private val onBack: () -> Unit,
    private val heldMediaKey: MutableState<Key?>,
    private val currentPlayer: ExoPlayer,
    private val recovery: LivePlaybackRecovery,
    private val secondaryPlayer: MutableState<ExoPlayer?>,
    private val playWhenReady: MutableState<Boolean>,
    private val openingCenterKeyHeld: MutableState<Boolean>,
    private val transportOpen: MutableState<Boolean>,
    private val transportActivity: MutableState<Int>,
    private val detailsOpen: MutableState<Boolean>,
    private val splitPicker: MutableState<Boolean>,
    private val recordDialog: MutableState<Boolean>,
    private val moreOpen: MutableState<Boolean>,
    private val recentOpen: MutableState<Boolean>,
    private val allChannels: List<TvChannel>,
    private val onChannel: (TvChannel) -> Unit,
    private val channel: TvChannel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val transportAction = when (event.key) {
            Key.MediaPlayPause -> FullscreenTransportAction.TOGGLE
            Key.MediaPlay -> FullscreenTransportAction.PLAY
            Key.MediaPause -> FullscreenTransportAction.PAUSE
            else -> null
        }
        // Media keys are consumed on every event type, even when the state does not change.
        transportAction?.let { action ->
            when (event.type) {
                KeyEventType.KeyDown -> {
                    // Auto-repeat key downs carry the same key while it is held, so only the first
                    // one acts; holding MediaPlayPause toggles playback once, not on each repeat.
                    if (heldMediaKey.value != event.key) {
                        heldMediaKey.value = event.key
                        controlPlayback(
                            currentPlayer,
                            recovery,
                            secondaryPlayer,
                            playWhenReady,
                            action,
                        )
                    }
                }

                KeyEventType.KeyUp -> {
                    // Releasing a media key other than the held one leaves the held key unchanged.
                    if (heldMediaKey.value == event.key) {
                        heldMediaKey.value = null
                    }
                }

                else -> Unit
            }
            return true
        }

        // The center key that opened the transport is swallowed until it is released.
        if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
            if (openingCenterKeyHeld.value) {
                if (event.type == KeyEventType.KeyUp) {
                    openingCenterKeyHeld.value = false
                }
                return true
            }
        }

        // Key ups and other event types not handled above pass through unconsumed.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }

        if (transportOpen.value) {
            // Every key down with the transport open bumps this counter, even when an overlay
            // check below then leaves the key unconsumed.
            transportActivity.value++
        }
        // While one of these overlays is open, the key is left for it to handle.
        if (detailsOpen.value || splitPicker.value || recordDialog.value || moreOpen.value) {
            return false
        }
        return when {
            event.key == Key.Back || event.key == Key.Escape -> {
                // Back closes the innermost layer first: the recent list, then the transport, and
                // only then leaves the screen through onBack.
                when {
                    recentOpen.value -> recentOpen.value = false
                    transportOpen.value -> transportOpen.value = false
                    else -> onBack()
                }
                true
            }

            // While the recent list is open, other keys are left for it.
            recentOpen.value -> false
            // With the transport open, Down opens the recent list and other keys go to the
            // transport controls.
            transportOpen.value -> if (event.key == Key.DirectionDown) {
                recentOpen.value = true
                true
            } else {
                false
            }

            event.key == Key.DirectionLeft -> {
                onBack()
                true
            }

            event.key == Key.DirectionCenter || event.key == Key.Enter -> {
                // Marks the center key as held, so the swallow check above absorbs its repeats and
                // key up instead of letting them trigger a transport control.
                openingCenterKeyHeld.value = true
                transportOpen.value = true
                transportActivity.value++
                true
            }

            event.key == Key.DirectionUp || event.key == Key.DirectionDown -> {
                // Up steps to the previous channel with -1 and Down steps to the next with +1.
                stepChannel(
                    allChannels,
                    onChannel,
                    channel,
                    recentOpen,
                    transportOpen,
                    if (event.key == Key.DirectionUp) -1 else 1,
                )
                true
            }

            else -> false
        }
    }
}
