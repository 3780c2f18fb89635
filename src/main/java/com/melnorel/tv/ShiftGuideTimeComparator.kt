/*
 * Orders programmes by start epoch, earliest first; equal starts compare equal.
 */
package com.melnorel.tv

private class ShiftGuideTimeComparator : Comparator<TvProgramme> {
    override fun compare(a: TvProgramme, b: TvProgramme): Int {
        return compareValues(a.startEpoch, b.startEpoch)
    }
}
