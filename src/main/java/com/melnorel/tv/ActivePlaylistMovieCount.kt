/*
 * Counts movies in only the first group; an empty movieGroups makes first() throw.
 */
package com.melnorel.tv

suspend fun activePlaylistMovieCount(
    client: XtreamClient,
    movieGroups: List<TvCategory>,
): Int = client.movies(movieGroups.first().id).size
