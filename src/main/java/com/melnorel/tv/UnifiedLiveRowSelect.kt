/*
 * A handler bound to one channel that passes that channel to onSelect when invoked.
 */
package com.melnorel.tv

internal class UnifiedLiveRowSelect(
    private val onSelect: (UnifiedLiveChannel) -> Unit,
    private val entry: UnifiedLiveChannel
) : () -> Unit {
    override fun invoke() {
        onSelect(entry)
    }
}
