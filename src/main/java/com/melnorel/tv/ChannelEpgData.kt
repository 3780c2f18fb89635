package com.melnorel.tv

/**
 * Fetch EPG data for a single channel from the Xtream client.
 */
internal suspend fun fetchChannelEpg(client: XtreamClient, channel: TvChannel): List<TvProgramme> =
    client.epg(channel.id)
