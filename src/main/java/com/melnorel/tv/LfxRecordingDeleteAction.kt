/*
 * Deletes a recording's file, then marks its job deleted through LfxDvr and increments the refresh
 * counter.
 */
package com.melnorel.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal class LfxRecordingDeleteAction(
    private val file: File,
    private val context: Context,
    private val job: LfxRecording,
    private val refresh: MutableState<Int>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // File.delete returns false on failure; then the job record and counter stay unchanged and
        // only the message state is set.
        if (file.delete()) {
            LfxDvr.update(context, job.id, LfxRecordingDeletedCopy)
            refresh.value += 1
        } else {
            message.value = "Unable to remove the recording"
        }
    }
}
