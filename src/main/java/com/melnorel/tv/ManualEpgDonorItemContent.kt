/*
 * Renders one donor channel row whose click action is built from the target, this row's channel,
 * onSet and the shared targetId state.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ManualEpgDonorItemContent(private val items: List<TvChannel>, private val onSet: (Int, Int) -> Unit, private val target: TvChannel, private val targetId: MutableState<Int?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val channel = items[index]
        // Keyed on all four inputs, so the remembered action is rebuilt whenever any of them
        // changes.
        val onClick = remember(onSet, target, channel, targetId) { ManualEpgSetAction(onSet, target, channel, targetId) }
        SettingsRow(channel.title, "Use this channel's existing programme listings", "↳", onClick)
    }
}
