/*
 * Fetches a channel's checked EPG, mapping a null result to empty.
 */
package com.melnorel.tv

internal suspend fun fetchFreshEpg(client: XtreamClient, channel: TvChannel): List<TvProgramme> =
    client.epgChecked(channel.id).orEmpty()
