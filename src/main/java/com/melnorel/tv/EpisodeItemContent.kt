/*
 * Draws one episode row of a lazy list as a full-width focusable button labelled with the
 * episode's number and title. Pressing it runs an EpisodePlayAction that builds the playback for
 * that episode.
 */
package com.melnorel.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class EpisodeItemContent(
    private val items: List<VodEpisode>,
    private val onPlay: (VodPlayback) -> Unit,
    private val client: XtreamClient,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        TvFocusButton(
            text = "▶  ${episode.number}. ${episode.title}",
            onClick = EpisodePlayAction(onPlay, episode, client),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
