package com.melnorel.tv

import androidx.compose.runtime.State

// At most 400 listings are kept.
internal suspend fun loadSportsListings(
    permitted: List<TvChannel>,
    categories: List<TvCategory>,
    bind: State<Map<Int, List<TvProgramme>>>,
): List<SportsListing> =
    SportsIndex.listings(
        permitted,
        categories,
        bind.value,
    ).take(400)
