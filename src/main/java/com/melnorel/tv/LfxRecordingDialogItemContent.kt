/*
 * Renders one programme as a full-width DvrAction row labelled with its name and time span;
 * clicking it passes that span to onStart.
 */
package com.melnorel.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.text.DateFormat
import java.util.Date

internal class LfxRecordingDialogItemContent(
    private val items: List<TvProgramme>,
    private val now: Long,
    private val timeFormat: DateFormat,
    private val onStart: (Long, Long) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val programme = items[index]
        // A recording never starts before the current time
        val startMs = maxOf(now, programme.startEpoch * 1000L)
        // Epoch seconds become milliseconds: startEpoch 100 gives 100000, and if now is 150000 the
        // start is clamped to 150000.
        val endMs = programme.endEpoch * 1000L
        DvrAction(
            label = "● ${programme.name}   ${timeFormat.format(Date(startMs))} – ${timeFormat.format(Date(endMs))}",
            onClick = remember(onStart, startMs, endMs) { LfxRecordingDialogStartAction(onStart, startMs, endMs) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
