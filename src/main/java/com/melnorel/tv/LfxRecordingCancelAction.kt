/*
 * Cancels a recording job through LfxDvr, then increments the refresh counter so composables
 * reading it recompose.
 */
package com.melnorel.tv

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LfxRecordingCancelAction(
    private val context: Context,
    private val job: LfxRecording,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        LfxDvr.cancel(context, job)
        refresh.value += 1
    }
}
