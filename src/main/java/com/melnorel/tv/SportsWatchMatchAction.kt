/*
 * Match click handler that passes the listing's channel to onWatch.
 */
package com.melnorel.tv

internal class SportsWatchMatchAction(
    private val onWatch: (TvChannel) -> Unit,
    private val match: SportsChannelListing,
) : () -> Unit {
    override fun invoke() { onWatch(match.channel) }
}
