/*
 * One guide entry: a name, epoch start and end times, and optional fields that default to blank
 * strings.
 */
package com.melnorel.tv

data class TvProgramme(
    val name: String,
    val startEpoch: Long,
    val endEpoch: Long,
    val description: String = "",
    val homeTeam: String = "",
    val awayTeam: String = "",
    val homeBadge: String = "",
    val awayBadge: String = "",
    val eventArtwork: String = "",
)
