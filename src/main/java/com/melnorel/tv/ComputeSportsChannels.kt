package com.melnorel.tv

/** Sports channel listings for the guide, built from the channel list and categories. */
internal suspend fun computeSportsChannels(
    channels: List<TvChannel>,
    categories: List<TvCategory>,
): List<SportsChannelListing> =
    SportsIndex.sportsChannels(channels, categories)
