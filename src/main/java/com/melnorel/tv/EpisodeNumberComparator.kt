/*
 * Chains onto another episode comparator: its result wins unless it returns zero, and then the
 * episode numbers decide the order.
 */
package com.melnorel.tv

import kotlin.comparisons.compareValues

internal class EpisodeNumberComparator(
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
            p0.number,
            p1.number
        )
    }
}
