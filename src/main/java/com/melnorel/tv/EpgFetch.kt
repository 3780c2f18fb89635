/*
 * Fetches programmes for one channel id, turning a null result into an empty list.
 */
package com.melnorel.tv

internal class EpgFetch(
    private val client: XtreamClient,
) {
    suspend operator fun invoke(channelId: Int): List<TvProgramme> =
        client.epgChecked(channelId).orEmpty()
}
