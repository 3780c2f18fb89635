/*
 * Orders episodes by a wrapped comparator first, and compares their ids only when that comparator
 * reports a tie.
 */
package com.melnorel.tv

import kotlin.comparisons.compareValues

internal class EpisodeIdComparator(
    private val previous: Comparator<VodEpisode>
) : Comparator<VodEpisode> {
    override fun compare(
        p0: VodEpisode,
        p1: VodEpisode
    ): Int {
        return previous.compare(
            p0,
            p1
        ).takeIf { it != 0 } ?: compareValues(
            p0.id,
            p1.id
        )
    }
}
