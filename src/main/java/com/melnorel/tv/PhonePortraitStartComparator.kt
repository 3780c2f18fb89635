/*
 * Orders programmes by ascending startEpoch, comparing the two values with compareValues.
 */
package com.melnorel.tv

class PhonePortraitStartComparator : Comparator<TvProgramme>{
    override fun compare(
        a: TvProgramme,
        b: TvProgramme
    ): Int {
        return compareValues(a.startEpoch, b.startEpoch)
    }
}
