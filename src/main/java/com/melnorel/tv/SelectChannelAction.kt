/*
 * When invoked, passes its captured channel to the selection callback.
 */
package com.melnorel.tv

internal class SelectChannelAction(
    private val onSelect: (TvChannel) -> Unit,
    private val channel: TvChannel
) : () -> Unit {
    override fun invoke() {
        onSelect(channel)
    }
}
