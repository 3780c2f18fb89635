/*
 * Tags a channel with its sport and league as one value.
 */
package com.melnorel.tv

data class SportsChannelListing(
    val channel: TvChannel,
    val sport: String,
    val league: String,
)
