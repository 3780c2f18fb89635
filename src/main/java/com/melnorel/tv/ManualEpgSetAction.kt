package com.melnorel.tv

import androidx.compose.runtime.MutableState

// Matches the target channel to the donor channel's guide and clears the selected target.
internal class ManualEpgSetAction(
    private val onSet: (Int, Int) -> Unit,
    private val target: TvChannel,
    private val donor: TvChannel,
    private val targetId: MutableState<Int?>
) : () -> Unit {
    /**
     * The target is cleared only after onSet returns. If onSet throws, the target stays selected.
     */
    override fun invoke() {
        onSet(target.id, donor.id)
        targetId.value = null
    }
}
