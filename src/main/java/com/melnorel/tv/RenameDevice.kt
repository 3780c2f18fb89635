/*
 * Saves a new device name from a dialog, closing it on success or showing the error so the user
 * can retry.
 */
package com.melnorel.tv

import android.app.AlertDialog
import android.widget.EditText

import java.util.concurrent.CancellationException

internal suspend fun saveDeviceName(
    activity: NativeTvNavigationActivity,
    name: String,
    dialog: AlertDialog,
    input: EditText
) {
    try {
        activity.accountSync.renameDevice(name)
        dialog.dismiss()
        activity.showAccountSignIn(false)
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown to the user as a save error.
        throw error
    } catch (error: Exception) {
        input.error = error.message ?: "Could not save. Try again."
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
    }
}
