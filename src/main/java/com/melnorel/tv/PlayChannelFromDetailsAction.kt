/*
 * No-argument callback that plays one fixed channel through `lfx`.
 */
package com.melnorel.tv

private class PlayChannelFromDetailsAction(private val lfx: PhoneLfx, private val channel: TvChannel) : () -> Unit {
    override fun invoke() = lfx.playChannel(channel)
}
