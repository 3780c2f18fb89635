/*
 * Fetches a channel's programmes by id; exceptions reach the caller unchanged.
 */
package com.melnorel.tv

internal suspend fun fetchProgrammes(client: XtreamClient, channel: TvChannel): List<TvProgramme> =
    client.epg(channel.id)
