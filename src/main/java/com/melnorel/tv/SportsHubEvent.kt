/*
 * Holds one sports event with its teams, league, time span as epochs, and the TV channels carrying
 * it.
 */
package com.melnorel.tv

/**
 * Being a data class, events with equal fields compare equal.
 */
data class SportsHubEvent(
    val title: String,
    val homeTeam: String,
    val awayTeam: String,
    val homeBadge: String,
    val awayBadge: String,
    val sport: String,
    val league: String,
    val startEpoch: Long,
    val endEpoch: Long,
    val channels: List<TvChannel>,
    val isLive: Boolean,
    val providerSaysLive: Boolean,
    val hasTeams: Boolean
)
