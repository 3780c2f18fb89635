/*
 * Click handler that passes its fixed start and finish times to onStart.
 */
package com.melnorel.tv

internal class LfxRecordingDialogStartAction(
    private val onStart: (Long, Long) -> Unit,
    private val start: Long,
    private val finish: Long,
) : () -> Unit {
    override fun invoke() {
        onStart(start, finish)
    }
}
