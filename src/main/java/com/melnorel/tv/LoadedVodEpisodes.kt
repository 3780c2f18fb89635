/*
 * Fetches a watch item's episodes from the client, keyed by its title's id.
 */
package com.melnorel.tv

suspend fun loadedVodEpisodes(
    client: XtreamClient,
    item: VodWatchItem,
): List<VodEpisode> {
    return client.episodes(item.title.id)
}
