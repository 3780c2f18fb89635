/*
 * Click handler that writes its season into chosenSeason, replacing any earlier choice or null.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal class SeasonSelectAction(
    private val season: Int,
    private val chosenSeason: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        chosenSeason.value = season
    }
}
