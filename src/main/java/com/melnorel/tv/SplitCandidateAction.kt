/*
 * Click action that makes candidate the split channel, closes the split picker and sets
 * audioOnPrimary to true, all three together.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

class SplitCandidateAction(private val candidate: TvChannel, private val splitChannel: MutableState<TvChannel?>, private val splitPicker: MutableState<Boolean>, private val audioOnPrimary: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        splitChannel.value = candidate
        splitPicker.value = false
        audioOnPrimary.value = true
    }
}
