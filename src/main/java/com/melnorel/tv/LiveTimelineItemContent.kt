/*
 * Builds one timeline row per list index: it looks up the channel at that index, works out its
 * current, favourite, programme and focus details from the captured lists and state, and passes
 * them to TimelineChannelRow with remembered action objects.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

// Content lambda retaining the state needed to identify a timeline row.
internal class LiveTimelineItemContent(
    private val items: List<TvChannel>,
    private val current: TvChannel?,
    private val guide: Map<Int, List<TvProgramme>>,
    private val favorites: List<Int>,
    private val gridStart: Long,
    private val moveBySlots: (Int) -> Unit,
    private val focusRowKey: String,
    private val firstChannelFocus: FocusRequester,
    private val onRowFocused: (Int) -> Unit,
    private val onSelect: (TvChannel) -> Unit,
    private val timeOffsetSlots: MutableState<Int>,
    private val favoriteMenuChannel: MutableState<TvChannel?>,
    private val localFocusedChannelId: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // A null current means no row is marked as current.
        val isCurrent = current != null && channel.id == current.id
        // This is null when the guide has no entry for the channel, and it is passed on unchanged.
        val programmes = guide[channel.id]
        val isFavorite = favorites.contains(channel.id)
        // Reading the state value during composition makes the row recompose whenever the time
        // offset changes.
        val offsetSlots = timeOffsetSlots.value
        // Only the row whose channel id, as text, equals focusRowKey gets firstChannelFocus. For
        // example, key "42" matches channel id 42, and every other row gets null.
        val requester = if (channel.id.toString() == focusRowKey) firstChannelFocus else null
        // Keyed on channel, so the same action object survives recompositions until a different
        // channel occupies this index.
        val favoriteMenuAction = remember(channel) {
            FavoriteMenuAction(channel, favoriteMenuChannel)
        }
        val rowFocusAction = remember(channel, onRowFocused) {
            FocusedRowAction(channel, onRowFocused, localFocusedChannelId)
        }
        val rowSelectAction = remember(onSelect, channel) {
            SelectChannelAction(onSelect, channel)
        }
        TimelineChannelRow(
            channel,
            isCurrent,
            programmes,
            isFavorite,
            gridStart,
            offsetSlots,
            moveBySlots,
            requester,
            favoriteMenuAction,
            null,
            rowFocusAction,
            rowSelectAction
        )
    }
}
