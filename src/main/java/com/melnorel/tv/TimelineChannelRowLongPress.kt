/*
 * After 550 ms, if center is still held, it marks the long press as fired, clears the hold flag
 * and invokes the favorite callback.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun timelineChannelRowLongPress(
    onFavoriteLongPress: () -> Unit,
    centerHeld: MutableState<Boolean>,
    longPressFired: MutableState<Boolean>
) {
    delay(550)
    if (centerHeld.value) {
        longPressFired.value = true
        centerHeld.value = false
        onFavoriteLongPress()
    }
}
