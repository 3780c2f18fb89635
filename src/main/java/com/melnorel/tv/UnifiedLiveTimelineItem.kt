/*
 * Renders one row of a lazy live timeline list: invoke takes the entry at the given index and
 * passes its channel, programmes and callbacks to TimelineChannelRow. The row handlers are wrapped
 * in UnifiedLiveRowAction, UnifiedLiveRowFocus and UnifiedLiveRowSelect objects held by remember
 * and keyed on the entry and callbacks, so they are reused across recompositions until those
 * inputs change.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class UnifiedLiveTimelineItem(
    private val items: List<UnifiedLiveChannel>,
    private val activeId: String?,
    private val current: TvChannel?,
    private val gridStart: Long,
    private val shift: (Int) -> Unit,
    private val focusRowKey: String?,
    private val firstChannelFocus: FocusRequester,
    private val onRowFocused: (String) -> Unit,
    private val onSelect: (UnifiedLiveChannel) -> Unit,
    private val timeOffsetSlots: MutableState<Int>,
    private val actionRow: MutableState<UnifiedLiveChannel?>,
    private val localFocusedRowKey: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // A row is active only when both its playlist id and its channel id match the playing
        // ones, and only the row whose key equals focusRowKey receives firstChannelFocus.
        TimelineChannelRow(channel = entry.channel, active = entry.playlistId == activeId && current?.id == entry.channel.id, programmes = entry.programmes, favorite = entry.favorite, gridStart = gridStart, timeOffsetSlots = timeOffsetSlots.value, shift = shift, focusRequester = if (entry.key == focusRowKey) firstChannelFocus else null, onLongPress = remember(entry) { UnifiedLiveRowAction(entry, actionRow) }, playlistName = entry.playlistName, onTapFocus = remember(entry, onRowFocused) { UnifiedLiveRowFocus(entry, onRowFocused, localFocusedRowKey) }, onSelectFocused = remember(onSelect, entry) { UnifiedLiveRowSelect(onSelect, entry) })
    }
}
