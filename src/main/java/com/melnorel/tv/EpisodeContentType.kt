/*
 * Maps a list index to the content type that the caller's function gives for the episode at that
 * index.
 */
package com.melnorel.tv

internal class EpisodeContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<VodEpisode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
