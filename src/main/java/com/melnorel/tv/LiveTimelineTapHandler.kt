/*
 * Pointer handler for the menu entry at position idx. On a tap, it moves the menu highlight to
 * idx, then performs that entry's action with the captured channel, credentials, format and state
 * holders.
 */
package com.melnorel.tv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Tap handling for one entry of the channel action menu.
internal class LiveTimelineTapHandler(
    private val idx: Int,
    private val actionIndex: MutableState<Int>,
    private val onToggleFavorite: (Int) -> Unit,
    // Parameters used when the selected menu action is performed.
    private val channel: TvChannel,
    private val onSelect: (TvChannel) -> Unit,
    private val credentials: XtreamCredentials,
    private val format: String,
    private val favoriteMenuChannel: MutableState<TvChannel?>,
    private val externalRequest: MutableState<ExternalPlaybackRequest?>
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps listening for taps while pointer input is active. The action
     * receives idx directly instead of re-reading actionIndex.
     */
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(onTap = {
            actionIndex.value = idx
            performAction(
                onToggleFavorite,
                channel,
                onSelect,
                credentials,
                format,
                favoriteMenuChannel,
                externalRequest,
                idx
            )
        })
}
