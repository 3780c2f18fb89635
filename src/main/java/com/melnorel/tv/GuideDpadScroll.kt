package com.melnorel.tv

/** Keeps keyboard/remote EPG navigation from repeatedly nudging the table body. */
object GuideDpadScroll {
    /** Keeps the previous focus if still in range, otherwise falls back to the first visible row. */
    fun entryIndex(previousIndex: Int, firstVisibleIndex: Int, count: Int): Int {
        // An empty list still yields 0, even though no row exists.
        if (count <= 0) return 0
        // firstVisibleIndex is clamped too, so an out-of-range value still lands on a real row.
        return (if (previousIndex in 0..<count) previousIndex else firstVisibleIndex).coerceIn(0, count - 1)
    }

    /** Returns only the scroll distance needed to keep an off-screen row visible. */
    fun viewportNudge(
        focusedIndex: Int,
        count: Int,
        rowTop: Int,
        rowSize: Int,
        viewportStart: Int,
        viewportEnd: Int,
        requestedMargin: Int,
    ): Int {
        if (count <= 1 || rowSize <= 0 || viewportEnd <= viewportStart || focusedIndex !in 0..<count) return 0
        // The margin is capped at a quarter of the viewport so the top and bottom limits never
        // cross. For example, a 400 px viewport caps it at 100.
        val clampedMargin = requestedMargin.coerceAtLeast(0).coerceAtMost((viewportEnd - viewportStart) / 4)
        val bottomLimit = viewportEnd - clampedMargin
        val topLimit = viewportStart + clampedMargin
        val bottom = rowTop + rowSize
        return when {
            // The last row never nudges down and the first never nudges up. Each nudge is at most
            // one row height.
            focusedIndex < count - 1 && bottom > bottomLimit ->
                (bottom - bottomLimit).coerceAtMost(rowSize)
            focusedIndex > 0 && rowTop < topLimit ->
                (rowTop - topLimit).coerceAtLeast(-rowSize)
            else -> 0
        }
    }
}
