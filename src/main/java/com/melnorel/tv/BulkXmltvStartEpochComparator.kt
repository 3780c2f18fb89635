/*
 * Orders programmes by start epoch, earliest first, using compareValues.
 */
package com.melnorel.tv

internal class BulkXmltvStartEpochComparator : Comparator<TvProgramme> {
    override fun compare(a: TvProgramme, b: TvProgramme): Int = compareValues(a.startEpoch, b.startEpoch)
}
