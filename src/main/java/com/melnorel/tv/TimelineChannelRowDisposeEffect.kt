/*
 * On disposal it cancels any pending hold job, so a delayed long press cannot fire after the row
 * leaves.
 */
package com.melnorel.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class TimelineChannelRowDisposeEffect(
    private val holdJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        holdJob.value?.cancel()
    }
}
