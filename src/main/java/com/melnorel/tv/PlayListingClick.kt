/*
 * Click handler that plays the listing's channel through lfx each time it is invoked.
 */
package com.melnorel.tv

internal class PlayListingClick(private val lfx: PhoneLfx, private val listing: SportsChannelListing)
    : () -> Unit {
    override fun invoke() {
        lfx.playChannel(listing.channel)
    }
}
