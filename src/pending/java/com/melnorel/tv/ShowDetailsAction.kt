package com.melnorel.tv

/**
 * Zero-argument callback that opens details for one fixed channel and programme pair.
 */
private class ShowDetailsAction(
    private val data: PhoneGuideData,
    private val channel: TvChannel,
    private val programme: TvProgramme
) : () -> Unit {
    override fun invoke() = data.showDetails(channel, programme)
}
