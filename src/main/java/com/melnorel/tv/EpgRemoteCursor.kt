/*
 * Moves a guide cursor over half-hour slots, 0 to 47 by default, inside a small visible window;
 * nothing is stored, so callers keep each returned Position and pass it back.
 */
package com.melnorel.tv

internal object EpgRemoteCursor {
    data class Position(val cursor: Int, val viewport: Int)

    fun step(
        cursor: Int,
        viewport: Int,
        direction: Int,
        maxSlot: Int = 47,
        visibleSlots: Int = 3
    ): Position {
        val next = (cursor + direction).coerceIn(0, maxSlot)
        var nextViewport = viewport.coerceIn(0, maxSlot)
        if (next < nextViewport) nextViewport = next
        /**
         * Example: cursor 2, viewport 0, direction 1 gives next 3, past slots 0 to 2, so the
         * viewport shifts to 1.
         */
        if (next >= nextViewport + visibleSlots) {
            nextViewport = next - visibleSlots + 1
        }
        return Position(next, nextViewport.coerceAtLeast(0))
    }

    // Each slot covers 30 minutes (1800 seconds).
    fun positionForEpoch(
        selectedEpoch: Long,
        baseEpoch: Long,
        viewport: Int,
        maxSlot: Int = 47
    ): Position {
        val desired = ((selectedEpoch - baseEpoch) / 1_800L).toInt().coerceIn(0, maxSlot)
        var nextViewport = viewport.coerceIn(0, maxSlot)
        if (desired < nextViewport) nextViewport = desired
        if (desired > nextViewport + 2) nextViewport = desired - 2
        return Position(desired, nextViewport)
    }

    fun activeInterval(
        startEpoch: Long,
        endEpoch: Long,
        currentEpoch: Long,
        cursorSlots: Int
    ): Boolean {
        // The probe sits one second past the slot start: with currentEpoch 1000 and one slot, a
        // block from 2801 to 4600 counts as active.
        val cursorEpoch = currentEpoch + cursorSlots * 1_800L + 1L
        return startEpoch <= cursorEpoch && cursorEpoch < endEpoch
    }
}
