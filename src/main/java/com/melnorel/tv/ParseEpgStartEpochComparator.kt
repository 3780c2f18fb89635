/*
 * Orders programmes by ascending start epoch; equal starts compare as zero.
 */
package com.melnorel.tv

import kotlin.comparisons.compareValues

internal class ParseEpgStartEpochComparator : Comparator<TvProgramme> {
    override fun compare(a: TvProgramme, b: TvProgramme): Int = compareValues(a.startEpoch, b.startEpoch)
}
