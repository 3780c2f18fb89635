/*
 * Fetches the channel list by returning the client's channels() result unchanged.
 */
package com.melnorel.tv

internal suspend fun loadRows(client: XtreamClient): List<TvChannel> =
    client.channels()
