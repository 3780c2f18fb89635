/*
 * Counts channels by fetching the client's whole channel list and taking its size.
 */
package com.melnorel.tv

suspend fun activePlaylistChannelCount(client: XtreamClient): Int = client.channels().size
