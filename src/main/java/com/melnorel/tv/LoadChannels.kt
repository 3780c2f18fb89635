/*
 * Fetches the channel list from an existing Xtream client.
 */
package com.melnorel.tv

internal suspend fun loadChannels(client: XtreamClient) = client.channels()
