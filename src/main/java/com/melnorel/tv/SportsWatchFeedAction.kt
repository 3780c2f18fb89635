/*
 * Click handler that plays a sports channel listing's channel via onWatch.
 */
package com.melnorel.tv

internal class SportsWatchFeedAction(
    private val onWatch: (TvChannel) -> Unit,
    private val feed: SportsChannelListing,
) : () -> Unit {
    override fun invoke() { onWatch(feed.channel) }
}
