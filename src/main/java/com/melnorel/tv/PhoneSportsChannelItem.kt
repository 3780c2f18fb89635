/*
 * Renders one card in a lazy list of sports listings: the listing at the given index becomes a
 * tappable row with an optional channel logo, the channel title, a sport and league line, and a
 * trailing action label. The instance holds the listing list and the PhoneLfx, so a lazy list can
 * call it per index, and a tap hands both to PlayListingClick.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class PhoneSportsChannelItem(
    private val items: List<SportsChannelListing>,
    private val lfx: PhoneLfx,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the list's item count has to match this list.
        val item = items[index]
        // A tap plays the listing's channel.
        Row(
            Modifier.fillMaxWidth()
                .background(GuideSurface, RoundedCornerShape(10.dp))
                .clickable(onClick = PlayListingClick(lfx, item))
                .padding(12.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // A blank logo skips the image, so the text column starts right at the row padding.
            if (item.channel.logo.isNotBlank()) AsyncImage(item.channel.logo, null, Modifier.size(32.dp))
            Column(Modifier.weight(1f).padding(start = 8.dp, end = 8.dp), Arrangement.Top, Alignment.Start) {
                GuideText(item.channel.title, 14, maxLines = 3, bold = true)
                // Sport "Football" with league "Premier" shows "Football · Premier"; a blank
                // league shows only "Football".
                GuideText("${item.sport}${if (item.league.isBlank()) "" else " · ${item.league}"}", 12, color = GuideMuted)
            }
            // The label follows the premium flag of lfx.policy.
            GuideText(if (lfx.policy.premium) "Preview ›" else "Watch ›", 12, color = GuideAccent)
        }
    }
}
