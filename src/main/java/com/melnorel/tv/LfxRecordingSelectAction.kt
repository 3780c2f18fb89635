/*
 * Click handler that writes its recording job into the shared selected state.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal class LfxRecordingSelectAction(
    private val job: LfxRecording,
    private val selected: MutableState<LfxRecording?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = job
    }
}
