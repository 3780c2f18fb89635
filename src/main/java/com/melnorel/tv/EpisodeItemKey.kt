/*
 * Turns a list index into the key that the caller's function derives from the episode at that
 * index.
 */
package com.melnorel.tv

internal class EpisodeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<VodEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
