/*
 * Refreshes account state and toasts any failure, then calls showAccountSignIn(false) either way.
 */
package com.melnorel.tv

import android.widget.Toast

internal suspend fun NativeTvNavigationActivity.refreshAfterSignIn() {
    runCatching { accountSync.refresh() }
        .onFailure { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
    showAccountSignIn(false)
}
