/*
 * Maps a recording to a copy with status deleted and error cleared.
 */
package com.melnorel.tv

internal object LfxRecordingDeletedCopy : (LfxRecording) -> LfxRecording {
    override fun invoke(recording: LfxRecording): LfxRecording = recording.copy(status = "deleted", error = "")
}
