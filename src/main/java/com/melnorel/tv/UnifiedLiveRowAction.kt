/*
 * A handler that stores its bound channel in the shared actionRow state, replacing any earlier
 * value.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal class UnifiedLiveRowAction(
    private val entry: UnifiedLiveChannel,
    private val actionRow: MutableState<UnifiedLiveChannel?>
) : () -> Unit {
    override fun invoke() {
        actionRow.value = entry
    }
}
