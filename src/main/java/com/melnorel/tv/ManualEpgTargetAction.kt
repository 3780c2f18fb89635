package com.melnorel.tv

import androidx.compose.runtime.MutableState

// Marks the clicked channel as the target of a manual EPG match.
internal class ManualEpgTargetAction(
    private val channel: TvChannel,
    private val targetId: MutableState<Int?>
) : () -> Unit {
    /**
     * Replaces any earlier target, so only one channel is targeted at a time.
     */
    override fun invoke() {
        targetId.value = channel.id
    }
}
