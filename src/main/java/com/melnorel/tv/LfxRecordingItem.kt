/*
 * Renders one DVR recording as a list card with title, status, start time, any error, and buttons
 * chosen by status and by the recorded file's state. The buttons run action objects that share the
 * caller's MutableState holders: Play gets the selected state, Cancel the refresh state, and
 * Delete both refresh and message.
 */
package com.melnorel.tv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

internal class LfxRecordingItem(
    private val items: List<LfxRecording>,
    private val context: Context,
    private val selected: MutableState<LfxRecording?>,
    private val refresh: MutableState<Int>,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val recording = items[i]
        // The file may be null, so each file-based button checks it before use.
        val file = LfxDvr.file(context, recording)
        Column(Modifier.fillMaxWidth().background(dvrCard, RoundedCornerShape(4.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(recording.title, color = Color.White, fontSize = 16.sp)
            // Locale.ROOT keeps upper-casing independent of the device language; startsAt is read
            // as epoch milliseconds by Date.
            Text(recording.status.uppercase(Locale.ROOT) + "  •  " + DateFormat.getDateTimeInstance().format(Date(recording.startsAt)), color = dvrAccent, fontSize = 12.sp)
            if (recording.error.isNotBlank()) Text(recording.error, color = Color(0xFFFFBEA8), fontSize = 11.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Play needs an existing non-empty file; size shows whole mebibytes, so 5,000,000
                // bytes reads 4 MB. remember keyed on recording reuses the action across
                // recompositions.
                if (file != null && file.exists() && file.length() > 0L) DvrAction("▶ Play (${file.length() / 1_048_576} MB)", remember(recording) { LfxRecordingSelectAction(recording, selected) })
                if (recording.status == "scheduled" || recording.status == "recording") DvrAction("■ Cancel", remember(context, recording) { LfxRecordingCancelAction(context, recording, refresh) })
                // Delete also shows for an empty file but is hidden while recording.
                if (file != null && file.exists() && recording.status != "recording") DvrAction("Delete file", remember(file, context, recording) { LfxRecordingDeleteAction(file, context, recording, refresh, message) })
            }
        }
    }
}
