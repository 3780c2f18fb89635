/*
 * Unwraps the category state's current value and delegates candidate selection to SportsIndex.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal fun findCandidateChannels(
    allowed: List<TvChannel>,
    categories: MutableState<List<TvCategory>>
): List<TvChannel> = SportsIndex.candidateChannels(allowed, categories.value)
