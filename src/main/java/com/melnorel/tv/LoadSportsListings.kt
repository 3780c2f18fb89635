package com.melnorel.tv

import androidx.compose.runtime.State

// At most 400 listings are kept.
internal suspend fun loadSportsListings(
    permitted: List<TvChannel>,
    categories: List<TvCategory>,
    guide: State<Map<Int, List<TvProgramme>>>,
): List<SportsListing> =
    SportsIndex.listings(
        permitted,
        categories,
        guide.value,
    ).take(400)
