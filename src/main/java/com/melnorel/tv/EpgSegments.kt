/*
 * Splits the time window from start to end into back-to-back segments, each tied to the programme
 * airing then or to null for a gap, with a length in seconds. Programmes overlapping the window
 * are filtered and sorted once, then a cursor walks from start to end, taking the programme that
 * covers it or jumping to the next programme start. Neighbouring slices with the same programme
 * are folded together.
 */
package com.melnorel.tv

object EpgSegments {
    fun visible(
        programmes: List<TvProgramme>,
        start: Long,
        end: Long,
    ): List<EpgVisibleSegment> {
        // An empty or inverted window yields no segments.
        if (end <= start) return emptyList()
        val epoch = programmes
            .asSequence()
            .filter {
                // Keeps programmes that overlap the window and have positive length, so a
                // programme from 100 to 200 survives a window from 150 to 300.
                it.endEpoch > start &&
                    it.startEpoch < end &&
                    it.endEpoch > it.startEpoch
            }
            .sortedWith(
                compareBy(TvProgramme::startEpoch)
                    .thenBy(TvProgramme::endEpoch),
            )
            .toList()
        val segments = mutableListOf<EpgVisibleSegment>()
        var cursor = start
        while (cursor < end) {
            // When programmes overlap, the first in sort order wins, which is the earliest start
            // and then the earliest end.
            val programme = epoch.firstOrNull {
                cursor >= it.startEpoch && cursor < it.endEpoch
            }
            var next = if (programme != null) {
                minOf(programme.endEpoch, end)
            } else {
                // In a gap the segment runs to the next programme start or the window end, so
                // cursor 200 with a next start of 250 gives a 50-second gap.
                minOf(
                    epoch
                        .firstOrNull { it.startEpoch > cursor }
                        ?.startEpoch ?: end,
                    end,
                )
            }
                .coerceAtMost(end)
            // Always advance by at least one second so the loop terminates.
            if (next <= cursor) {
                next = minOf(end, cursor + 1)
            }
            val duration = next - cursor
            if (duration > 0) {
                val previous = segments.lastOrNull()
                // Successive slices with equal programmes, including consecutive null gaps, are
                // merged into one segment.
                if (previous != null && previous.programme == programme) {
                    segments[segments.lastIndex] = previous.copy(
                        seconds = previous.seconds + duration,
                    )
                } else {
                    segments += EpgVisibleSegment(
                        programme = programme,
                        seconds = duration,
                    )
                }
            }
            cursor = next
        }
        return segments
    }
}
