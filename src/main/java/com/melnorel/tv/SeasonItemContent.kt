/*
 * Draws one season button labelled with its number. Clicking it stores that season in
 * chosenSeason. Because composition reads chosenSeason.value, the button is redrawn as primary
 * exactly while it matches the stored choice.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SeasonItemContent(
    private val items: List<Int>,
    private val chosenSeason: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        TvFocusButton(
            text = "Season $season",
            onClick = SeasonSelectAction(season, chosenSeason),
            primary = season == chosenSeason.value,
        )
    }
}
