/*
 * Renders one row of a lazy channel list as a recent-channel tile that is highlighted when it is
 * the current channel. The tile for the first recent channel holds a focus requester so focus can
 * move to it. Picking a tile switches the channel and closes the recent list.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class RecentChannelItem(
    private val items: List<TvChannel>,
    private val recentChannels: List<TvChannel>,
    private val currentChannel: TvChannel,
    private val firstRecentFocus: FocusRequester,
    private val onChannel: (TvChannel) -> Unit,
    private val recentOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope, index: Int
    ) {
        val channel = items[index]
        RecentChannelTile(
            channel, channel.id == currentChannel.id,
            if (channel.id == recentChannels.first().id) {
                Modifier.focusRequester(firstRecentFocus)
            } else Modifier,
            remember(onChannel, channel) {
                {
                    onChannel(channel)
                    recentOpen.value = false
                }
            },
        )
    }
}
