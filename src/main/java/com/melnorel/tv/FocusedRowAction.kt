/*
 * When invoked, records the channel's id in local state, then reports the same id to the row-focus
 * callback.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal class FocusedRowAction(
    private val channel: TvChannel,
    private val onRowFocused: (Int) -> Unit,
    private val localFocusedChannelId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        localFocusedChannelId.value = channel.id
        onRowFocused(channel.id)
    }
}
