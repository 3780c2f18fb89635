/*
 * Handles remote key events while the channel action menu is open: OK keys perform the action at
 * actionIndex, and Up and Down move that index within the bounds of names.
 * awaitingOriginalOkRelease absorbs the OK press that opened the menu. While it is true, an OK
 * key-down does nothing, and the first OK key-up or any Up or Down move clears it. Every handled
 * key returns true so the event is consumed.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Remote-control key handling for the channel action menu.
internal class LiveTimelineKeyHandler(
    private val names: List<String>,
    private val awaitingOriginalOkRelease: MutableState<Boolean>,
    private val actionIndex: MutableState<Int>,
    private val onToggleFavorite: (Int) -> Unit,
    // Parameters used when the selected menu action is performed.
    private val channel: TvChannel,
    private val onSelect: (TvChannel) -> Unit,
    private val credentials: XtreamCredentials,
    private val format: String,
    private val favoriteMenuChannel: MutableState<TvChannel?>,
    private val externalRequest: MutableState<ExternalPlaybackRequest?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        when {
            (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) &&
                event.type == KeyEventType.KeyUp -> {
                // Releasing OK ends the wait, so the next OK press can perform an action.
                awaitingOriginalOkRelease.value = false
                true
            }

            (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) &&
                event.type == KeyEventType.KeyDown -> {
                // A press that is still held from opening the menu is swallowed here, but it still
                // counts as handled.
                if (!awaitingOriginalOkRelease.value) {
                    performAction(
                        onToggleFavorite,
                        channel,
                        onSelect,
                        credentials,
                        format,
                        favoriteMenuChannel,
                        externalRequest,
                        actionIndex.value
                    )
                }
                true
            }

            event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                awaitingOriginalOkRelease.value = false
                // Clamped to the last entry. With three names, Down from index 2 stays at 2.
                actionIndex.value = (actionIndex.value + 1).coerceAtMost(names.lastIndex)
                true
            }

            event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
                awaitingOriginalOkRelease.value = false
                // Clamped at zero, so Up on the first entry leaves the index at 0.
                actionIndex.value = (actionIndex.value - 1).coerceAtLeast(0)
                true
            }

            else -> {
                // Other keys, and arrow key-ups, fall through to other handlers.
                false
            }
        }
}
