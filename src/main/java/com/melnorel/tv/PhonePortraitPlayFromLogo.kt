/*
 * Click action on the logo that starts playback of its channel through lfx.playChannel.
 */
package com.melnorel.tv

internal class PhonePortraitPlayFromLogo(private val lfx: PhoneLfx, private val channel: TvChannel) : () -> Unit{
    override fun invoke() {
        lfx.playChannel(channel)
    }
}
