/*
 * Click action that opens details for the channel's next programme through data.showDetails.
 */
package com.melnorel.tv

internal class PhonePortraitShowNextDetails(private val data: PhoneGuideData, private val channel: TvChannel, private val next: TvProgramme) : () -> Unit{
    override fun invoke() {
        data.showDetails(channel, next)
    }
}
