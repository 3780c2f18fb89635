/*
 * Draws one sports event, picked by index from items, as a rounded card for a lazy list. The card
 * shows a header, the title, an optional league line, and a row of channel chips that wraps. The
 * header holds either a live marker or the formatted start time, each followed by the sport.
 * Tapping a chip passes that channel to lfx.playChannel. The landscape flag changes only the card
 * padding and the title size.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PhoneSportsEventItem(
    private val items: List<SportsHubEvent>,
    private val landscape: Boolean,
    private val lfx: PhoneLfx,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Landscape cards are tighter, using 12 dp padding and size 18 text, while portrait cards
        // use 16 dp and size 20.
        val cardPad = if (landscape) 12.dp else 16.dp
        val textSize = if (landscape) 18 else 20

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(GuideSurface, RoundedCornerShape(12.dp))
                .padding(cardPad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Live events show a marker in a fixed green instead of the start time.
            if (item.isLive) {
                GuideText(
                    "\u25cf LIVE NOW \u00b7 " + item.sport,
                    12,
                    Color(0xFF9CDCCB),
                    true
                )
            } else {
                // For an event that is not live, the header is the formatted start time from
                // startEpoch, then the sport.
                GuideText(
                    guideTime(item.startEpoch) + " \u00b7 " + item.sport,
                    12,
                    GuideAccent,
                    true
                )
            }

            // The title can wrap to at most three lines, and its vertical padding sets it apart
            // from the header and the league line.
            GuideText(
                item.title,
                textSize,
                bold = true,
                modifier = Modifier.padding(vertical = 6.dp),
                maxLines = 3,
            )

            // A blank or whitespace-only league is skipped so that it adds no empty line.
            if (item.league.isNotBlank()) {
                GuideText(item.league, 12, GuideMuted)
            }

            // Chips wrap onto new rows when they do not fit, with 8 dp between them in both
            // directions. With no channels, only the top padding remains.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (channel in item.channels) {
                    // Each chip's click captures its own channel, so tapping a chip plays that
                    // channel.
                    GuideChip(channel.title) { lfx.playChannel(channel) }
                }
            }
        }
    }
}
