/*
 * Requests focus on moreFocus after a 90 ms pause; moreOpen is checked once, before the pause.
 */
package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestMoreFocusAfterDelay(moreFocus: FocusRequester, moreOpen: MutableState<Boolean>) {
    if (moreOpen.value) {
        delay(90)
        moreFocus.requestFocus()
    }
}
