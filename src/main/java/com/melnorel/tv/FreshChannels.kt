/*
 * Fetches channels directly from the client, with no fallback to cached data.
 */
package com.melnorel.tv

suspend fun freshChannels(client: XtreamClient): List<TvChannel> = client.channels()
