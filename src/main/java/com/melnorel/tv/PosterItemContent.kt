/*
 * Draws one poster of a lazy grid and wires it into grid focus handling. Only the first poster
 * gets the initial FocusRequester. Posters in the first column receive onGridLeft as their
 * left-boundary handler. A click runs a PosterClickAction for that title.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class PosterItemContent(
    private val items: List<VodTitle>,
    private val firstPosterFocus: FocusRequester,
    private val columns: Int,
    private val onGridLeft: () -> Unit,
    private val movies: Boolean,
    private val onPlay: (VodPlayback) -> Unit,
    private val client: XtreamClient,
    private val selected: MutableState<VodTitle?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        VodPosterCard(
            title = item,
            modifier = if (index == 0) Modifier.focusRequester(firstPosterFocus) else Modifier,
            onLeftBoundary = if (index % columns == 0) onGridLeft else null,
            onClick = PosterClickAction(movies, onPlay, item, client, selected),
        )
    }
}
