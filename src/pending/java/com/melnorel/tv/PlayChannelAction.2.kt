package com.melnorel.tv

/**
 * Zero-argument callback that starts playback of the channel it was built with.
 */
private class PlayChannelAction(private val lfx: PhoneLfx, private val channel: TvChannel) : () -> Unit {
    override fun invoke() = lfx.playChannel(channel)
}
