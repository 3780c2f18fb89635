/*
 * Orders episodes by season alone; it takes no inner comparator, so it can start a chain.
 */
package com.melnorel.tv

import kotlin.comparisons.compareValues

internal class EpisodeSeasonComparator : Comparator<VodEpisode> {
    override fun compare(
        p0: VodEpisode,
        p1: VodEpisode
    ): Int {
        return compareValues(
            p0.season,
            p1.season
        )
    }
}
