/*
 * Sorts channels whose id is in preferredIds before all others; channels within the same group
 * compare as equal.
 */
package com.melnorel.tv

import kotlin.comparisons.compareValues

class PreferredChannelComparator(private val preferredIds: List<Int>) : Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int =
        compareValues(if (preferredIds.contains(a.id)) 0 else 1, if (preferredIds.contains(b.id)) 0 else 1)
}
