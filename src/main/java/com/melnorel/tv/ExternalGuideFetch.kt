package com.melnorel.tv

/**
 * Download an external XMLTV guide for the given channels.
 *
 * @param source      XMLTV source.
 * @param listed      Channels to map programmes against.
 * @return Mapping of channel id → list of programmes.
 */
internal suspend fun fetchExternalGuide(
    source: String,
    listed: List<TvChannel>,
): Map<Int, List<TvProgramme>> =
    ExternalXmltvClient(source).download(listed)
