/*
 * Click handler that plays a sports listing's channel through onWatch.
 */
package com.melnorel.tv

internal class SportsWatchEventAction(
    private val onWatch: (TvChannel) -> Unit,
    private val event: SportsListing,
) : () -> Unit {
    override fun invoke() { onWatch(event.channel) }
}
