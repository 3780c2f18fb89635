/*
 * Click action that opens details for the channel's current programme through data.showDetails.
 */
package com.melnorel.tv

internal class PhonePortraitShowNowDetails(private val data: PhoneGuideData, private val channel: TvChannel, private val current: TvProgramme) : () -> Unit{
    override fun invoke() {
        data.showDetails(channel, current)
    }
}
