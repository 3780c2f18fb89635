/*
 * Renders one row of a channel list inside a lazy list: the caller passes the item scope and an
 * index, and the row reads its playlist and channel pair from items. Guide entries for that
 * channel come from one of three sources. They are trimmed to programmes not yet ended and yield
 * the current and next programme. Clicking the channel line runs PlayChannelAction. Below it comes
 * either the inline preview or a clickable next-programme line, then a divider.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.text.DateFormat
import java.util.Date

/**
 * Every input is fixed at construction, so now is the single clock reading used for all time
 * comparisons in a row.
 */
internal class PhoneFocusRowContent(
    private val items: List<Pair<SavedPlaylist, TvChannel>>,
    private val lfx: PhoneLfx,
    private val data: PhoneGuideData,
    private val now: Long,
    private val favourite: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val (playlist, channel) = items[index]
        // Inline preview only for premium users on the channel that is currently playing, with no watch item open
        val preview = lfx.policy.premium &&
                lfx.playingProfile?.id == playlist.id &&
                lfx.playingChannel?.id == channel.id && lfx.watchItem == null
        // Order matters: entries from data win for data.playlistId even while previewing, the
        // preview uses lfx.programmes, and other channels fall back to the cached guide for their
        // playlist. A missing source becomes an empty list through orEmpty.
        val epg = when {
            playlist.id == data.playlistId -> data.entries[channel.id]
            preview -> lfx.programmes
            else -> lfx.liveCache.peek(playlist.id)?.epg?.get(channel.id)
        }.orEmpty()
        // Times are epoch seconds. With now = 1000, entries 900–1100, 1100–1200 and 800–950 keep
        // only the first two after sorting, so current is 900–1100 (started by now) and next is
        // 1100–1200.
        val rows = epg.filter { it.endEpoch > now }.sortedBy { it.startEpoch }
        val current = rows.firstOrNull { it.startEpoch <= now }
        val next = rows.firstOrNull { it.startEpoch > now }

        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 70.dp)
                    .clickable(onClick = PlayChannelAction(lfx, channel, playlist))
                    .semantics { channelSemantics(channel) }
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Numbers are one-based and padded to two digits: index 0 shows 01, index 11 shows
                // 12, and index 99 shows 100, since padStart never truncates.
                FocusText("${index + 1}".padStart(2, '0'), 10, color = FocusMuted, modifier = Modifier.width(25.dp))
                if (channel.logo.isNotBlank()) AsyncImage(channel.logo, null, Modifier.size(28.dp).padding(end = 7.dp))
                Column(Modifier.weight(1f).padding(end = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    FocusText(channel.title, 14, color = if (preview) FocusAccent else FocusInk, bold = true)
                    // Without a current programme, favourite rows show the playlist name and other
                    // rows a fixed message.
                    FocusText(current?.name ?: if (favourite) playlist.name else "Programme information unavailable", 11, color = FocusMuted, maxLines = 1, modifier = Modifier.padding(top = 3.dp))
                }
                FocusText(
                    when {
                        preview -> "PREVIEW"
                        // Shows when the current programme ends: seconds become milliseconds for
                        // Date, formatted in the default locale's short time style.
                        current != null -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(current.endEpoch * 1000L))
                        else -> "▶"
                    }, 10, color = if (preview) FocusAccent else FocusMuted
                )
            }
            // The preview takes the place of the next-programme line, whose click runs
            // ShowDetailsAction for that programme.
            if (preview) {
                PhoneFocusPreview(lfx, playlist, channel, current, next)
            } else {
                if (next != null) {
                    FocusText("NEXT  ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(next.startEpoch * 1000L))}  ${next.name}", 11, color = FocusMuted, maxLines = 1, modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = ShowDetailsAction(data, channel, next, playlist))
                        .padding(start = 25.dp, bottom = 12.dp))
                }
            }
            // A one-dp divider closes every row, preview or not.
            Box(Modifier.fillMaxWidth().height(1.dp).background(FocusLine))
        }
    }
}

// A card is announced as a button with its channel number.
private fun SemanticsPropertyReceiver.channelSemantics(channel: TvChannel) {
    role = Role.Button
    stateDescription = "Channel ${channel.number}"
}
