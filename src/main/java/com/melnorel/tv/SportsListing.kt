/*
 * One programme on one channel, tagged with its sport, league and live flag.
 */
package com.melnorel.tv

data class SportsListing(
    val channel: TvChannel,
    val programme: TvProgramme,
    val sport: String,
    val league: String,
    val isLive: Boolean
)
