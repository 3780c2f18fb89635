package com.melnorel.tv

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Waits one frame, then tries to focus the menu up to six times, waiting a
 * frame after each failed attempt. Exceptions from requestFocus count as failures.
 */
private suspend fun requestMenuFocus(menuFocus: FocusRequester) {
    // The first attempt waits one frame.
    withFrameNanos {}
    repeat(6) {
        val focused = runCatching { menuFocus.requestFocus() }.getOrDefault(false)
        // After six failures it gives up without an error.
        if (focused) return
        withFrameNanos {}
    }
}
