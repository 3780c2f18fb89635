/*
 * Produces the sports channel list and sports events, grouped from time-windowed listings, from
 * channels, categories and guide data.
 */
package com.melnorel.tv

internal fun buildPrimedSportsIndex(
    channels: List<TvChannel>,
    groups: List<TvCategory>,
    guideData: Map<Int, List<TvProgramme>>,
    now: Long,
    activity: NativeTvNavigationActivity
): Pair<List<SportsChannelListing>, List<SportsHubEvent>> {
    val sportsChannels = SportsIndex.sportsChannels(channels, groups)
    // The window length comes from the activity.
    val listings = SportsIndex.listings(channels, groups, guideData, now, activity.sportsWindowSeconds)
    // Events are grouped from these listings, not from the raw channels.
    val sportsEvents = SportsHubIndex.group(listings, now)
    return sportsChannels to sportsEvents
}
