package com.melnorel.tv

/**
 * Zero-argument callback that opens details for one fixed channel and programme pair from its playlist.
 */
internal class ShowDetailsAction(
    private val data: PhoneGuideData,
    private val channel: TvChannel,
    private val programme: TvProgramme,
    private val playlist: SavedPlaylist
) : () -> Unit {
    override fun invoke() = data.showDetails(channel, programme, playlist)
}
