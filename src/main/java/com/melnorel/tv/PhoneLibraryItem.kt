/*
 * Renders one row of a lazy list of saved channels, each paired with its playlist. The row index
 * picks a pair from items; tapping the row passes both to lfx.playChannel. Under a premium policy,
 * a star button shows the pair's favourite state and passes the pair to lfx.favourite.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

internal class PhoneLibraryItem(
    private val items: List<Pair<SavedPlaylist, TvChannel>>,
    private val lfx: PhoneLfx,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws instead of drawing a row.
        val (playlist, channel) = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().background(PhoneCard, RoundedCornerShape(12.dp))
                .clickable { lfx.playChannel(channel, playlist) }.padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
                // A blank or empty logo URL falls back to the channel number, inside the same
                // fixed 46dp box so the text column starts at one offset.
                if (channel.logo.isNotBlank()) {
                    AsyncImage(model = channel.logo, contentDescription = null, modifier = Modifier.size(40.dp))
                } else {
                    PhoneText(channel.number.toString(), 14, PhoneAccent, true)
                }
            }
            Column(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(channel.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                PhoneText(playlist.name, 10, PhoneMuted)
            }
            // Without premium there is no button, and the weighted text column takes the freed
            // width.
            if (lfx.policy.premium) {
                // The star is read on each composition and checked by playlist id and channel id
                // together.
                val isFavorite = lfx.favorites.contains(playlist.id, channel.id)
                PhoneButton(if (isFavorite) "★" else "☆", modifier = Modifier.width(54.dp)) { lfx.favourite(channel, playlist) }
            }
        }
    }
}
