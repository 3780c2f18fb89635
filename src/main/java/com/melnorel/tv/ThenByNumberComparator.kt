/*
 * Breaks ties left by the previous comparator by ordering channels on ascending number.
 */
package com.melnorel.tv

import kotlin.comparisons.compareValues

class ThenByNumberComparator(private val previous: Comparator<TvChannel>) : Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int {
        val diff = previous.compare(a, b)
        // For example, if two preferred channels numbered 5 and 2 tie, the channel numbered 2
        // sorts first.
        if (diff != 0) return diff
        return compareValues(a.number, b.number)
    }
}
