/*
 * Counts series in only the first group; an empty seriesGroups makes first() throw.
 */
package com.melnorel.tv

suspend fun activePlaylistSeriesCount(
    client: XtreamClient,
    seriesGroups: List<TvCategory>,
): Int = client.series(seriesGroups.first().id).size
