/*
 * Renders one target channel row, showing its mapped channel or its guide status, with a click
 * action built from the channel and targetId.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ManualEpgTargetItemContent(private val items: List<TvChannel>, private val mappings: Map<Int, Int?>, private val channelLookup: Map<Int, TvChannel>, private val guide: Map<Int, List<TvProgramme>>, private val now: Long, private val targetId: MutableState<Int?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // A missing key, a null mapping or an id absent from channelLookup all leave mapped null.
        val mapped = mappings[channel.id]?.let(channelLookup::get)
        // Unmapped rows fall back to the SmartEpg status label, computed with an empty set as the
        // third argument.
        val subtitle = mapped?.let { "Mapped to ${it.title}" } ?: SmartEpg.status(channel.id, guide, emptySet(), now).label
        val onClick = remember(targetId, channel) { ManualEpgTargetAction(channel, targetId) }
        SettingsRow(channel.title, subtitle, if (mapped != null) "✓" else "›", onClick)
    }
}
