/*
 * Click handler that passes onPlay a VodPlayback built from the episode's title, the stream URL
 * the client makes for it, and the episode's extension.
 */
package com.melnorel.tv

internal class EpisodePlayAction(
    private val onPlay: (VodPlayback) -> Unit,
    private val episode: VodEpisode,
    private val client: XtreamClient,
) : () -> Unit {
    override fun invoke() {
        onPlay(
            VodPlayback(
                title = episode.title,
                url = client.episodeStreamUrl(episode),
                extension = episode.extension,
            ),
        )
    }
}
