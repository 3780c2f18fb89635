/*
 * A timed slice of the window; a null programme marks a gap.
 */
package com.melnorel.tv

data class EpgVisibleSegment(
    val programme: TvProgramme?,
    val seconds: Long,
)
