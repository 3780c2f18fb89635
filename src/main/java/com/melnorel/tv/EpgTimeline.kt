/*
 * Builds the guide's display blocks from raw programmes and formats their lengths. merge sorts
 * valid programmes and folds repeats of one show into a single block. visibleBlocks runs merge and
 * keeps the blocks that intersect both the guide range and the visible range.
 */
package com.melnorel.tv

internal object EpgTimeline {
    fun durationLabel(block: EpgBlock): String {
        // Truncates to whole minutes with a floor of one, so 5400 seconds gives "1h 30m" and 30
        // seconds gives "1m".
        val minutes = ((block.end - block.start) / 60L).coerceAtLeast(1L)
        val hours = minutes / 60L
        val remainder = minutes % 60L
        return when {
            hours == 0L -> "${minutes}m"
            remainder == 0L -> "${hours}h"
            else -> "${hours}h ${remainder}m"
        }
    }

    fun merge(programmes: List<TvProgramme>): List<EpgBlock> {
        val valid = programmes
            .filter { it.endEpoch > it.startEpoch }
            .sortedWith(compareBy(TvProgramme::startEpoch).thenBy(TvProgramme::endEpoch))
        val result = mutableListOf<EpgBlock>()
        for (programme in valid) {
            val title = programme.name.trim()
            val description = programme.description.trim()
            val last = result.lastOrNull()
            // A programme joins the last block when the title matches ignoring case, the
            // description is identical and the start falls inside that block; the block's end then
            // grows to cover it.
            if (last != null &&
                last.title.equals(title, true) &&
                last.description == description &&
                programme.startEpoch <= last.end &&
                programme.startEpoch >= last.start
            ) {
                result[result.lastIndex] = last.copy(
                    end = maxOf(last.end, programme.endEpoch)
                )
            } else if (
                last == null ||
                programme.endEpoch > last.end ||
                programme.startEpoch > last.start
            ) {
                // Input is sorted by start, so a programme is dropped only when it starts with the
                // last block and ends no later; for example, a 0–60 block swallows a differently
                // titled 0–30 programme.
                result += EpgBlock(title, programme.startEpoch, programme.endEpoch, description)
            }
        }
        return result
    }

    fun visibleBlocks(
        programmes: List<TvProgramme>,
        guideStart: Long,
        guideEnd: Long,
        visibleStart: Double,
        visibleEnd: Double
    ): List<EpgBlock> = merge(programmes).filter {
        // Blocks must overlap both the guide range and the visible range.
        it.end > guideStart && it.start < guideEnd &&
            it.end > visibleStart && it.start < visibleEnd
    }
}
