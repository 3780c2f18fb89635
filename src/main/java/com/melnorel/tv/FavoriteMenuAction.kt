/*
 * When invoked, writes its captured channel into the shared MutableState, replacing any earlier
 * value.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState

internal class FavoriteMenuAction(
    private val channel: TvChannel,
    private val favoriteMenuChannel: MutableState<TvChannel?>
) : () -> Unit {
    override fun invoke() {
        favoriteMenuChannel.value = channel
    }
}
