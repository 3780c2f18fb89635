package com.melnorel.tv

/**
 * Fetch a full XMLTV guide for the given channels from the Xtream server.
 *
 * @param client        The Xtream API client.
 * @param mappedChannels Channels to fetch programmes for.
 * @return Mapping of channel id → list of programmes.
 */
private suspend fun fetchXmltvGuide(
    client: XtreamClient,
    mappedChannels: List<TvChannel>,
): Map<Int, List<TvProgramme>> =
    client.bulkXmltv(mappedChannels).orEmpty()
