/*
 * Holds the sports guide's filter selections, loaded listings and cached channel, category and
 * guide data.
 */
package com.melnorel.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import kotlin.Triple

class SportsGuideUiState {
    val sport = mutableStateOf("All Sports")
    val league = mutableStateOf("All")
    val whenFilter = mutableStateOf("All")
    /**
     * Each entry stores a sport, league and when selection as a triple.
     */
    val filterHistory = mutableStateListOf<Triple<String, String, String>>()

    /**
     * Compose state, so assigning a new value recomposes readers.
     */
    var sportsChannels by mutableStateOf<List<SportsChannelListing>>(emptyList())
    var loadResult by mutableStateOf(SportsLoadResult())
    /**
     * Plain properties, so changing them does not trigger recomposition on its own.
     */
    var eventChannels: List<TvChannel>? = null
    var eventCategories: List<TvCategory>? = null
    var classificationChannels: List<TvChannel>? = null
    var classificationCategories: List<TvCategory>? = null
    var eventGuide: Map<Int, List<TvProgramme>> = emptyMap()
    var eventCalculatedAtMs: Long = 0L
}
