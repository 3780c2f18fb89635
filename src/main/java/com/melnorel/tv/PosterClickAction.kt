/*
 * Handles a poster click. In movie mode it starts playback at once with the client's VOD URL;
 * otherwise it stores the title in selected for whatever observes that state.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal class PosterClickAction(
    private val movies: Boolean,
    private val onPlay: (VodPlayback) -> Unit,
    private val item: VodTitle,
    private val client: XtreamClient,
    private val selected: MutableState<VodTitle?>,
) : () -> Unit {
    override fun invoke() {
        if (movies) {
            onPlay(VodPlayback(item.name, client.vodStreamUrl(item), item.extension))
        } else {
            selected.value = item
        }
    }
}
