/*
 * Maps pointer gestures on a channel row: a long press calls the favorite callback and a tap calls
 * onClick.
 */
package com.melnorel.tv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.timelineChannelRowTapGestures(
    onFavoriteLongPress: () -> Unit,
    onClick: () -> Unit
) {
    detectTapGestures(
        onLongPress = { onFavoriteLongPress() },
        onTap = { onClick() }
    )
}
