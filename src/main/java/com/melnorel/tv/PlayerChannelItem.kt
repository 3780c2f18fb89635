/*
 * Renders one row of a lazy channel list: it looks up the channel at the given index and shows it
 * through DvrAction with the channel title at full width. Each row gets an action built from that
 * channel and the split-channel, split-picker and audio states, which all rows share with the
 * caller.
 */
package com.melnorel.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PlayerChannelItem(
    private val items: List<TvChannel>,
    private val splitChannelState: MutableState<TvChannel?>,
    private val splitPickerState: MutableState<Boolean>,
    private val audioOnPrimaryState: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the lookup throws.
        val channel = items[index]
        // Keyed on the channel, so the action survives recomposition and is rebuilt only when a
        // different channel sits at this index.
        val action = remember(channel) {
            SplitCandidateAction(channel, splitChannelState, splitPickerState, audioOnPrimaryState)
        }
        DvrAction(
            channel.title,
            action,
            Modifier.fillMaxWidth()
        )
    }
}
