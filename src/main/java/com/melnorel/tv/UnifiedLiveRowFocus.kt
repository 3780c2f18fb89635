/*
 * A focus handler that first records the channel's key in local state, then reports the same key
 * to onRowFocused.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal class UnifiedLiveRowFocus(
    private val entry: UnifiedLiveChannel,
    private val onRowFocused: (String) -> Unit,
    private val localFocusedRowKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        localFocusedRowKey.value = entry.key
        onRowFocused(entry.key)
    }
}
