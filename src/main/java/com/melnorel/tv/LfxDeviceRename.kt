/*
 * Shows a modal dialog for renaming the current device and saves the name through a suspending
 * callback. PhoneRenameDevice picks the starting name and builds a save lambda that renames on the
 * account, bumps accountVersion and sets a message. PhoneDeviceRenameDialog owns the edited text,
 * a busy flag and an error string. While busy is set, edits, dismissal and further saves are
 * ignored, so a second save cannot start until the first ends.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PhoneRenameDevice(lfx: PhoneLfx, dismiss: () -> Unit) {
    // Prefer the name registered for the current device, else the local device name.
    val initialName = lfx.account.deviceProfile?.devices?.firstOrNull { it.current }?.name
        ?: lfx.account.deviceName
    // Keyed on lfx so a different lfx gets a new save lambda.
    val save = remember<suspend (String) -> Unit>(lfx) {
        { name: String ->
            lfx.account.renameDevice(name)
            // Runs only after renameDevice returns; if it throws, the version and message stay
            // unchanged and the exception reaches the dialog's catch.
            lfx.accountVersion++
            lfx.message = "Device name saved."
        }
    }
    PhoneDeviceRenameDialog(initialName, dismiss, save)
}

@Composable
fun PhoneDeviceRenameDialog(
    initialName: String,
    dismiss: () -> Unit,
    save: suspend (String) -> Unit,
) {
    // Remembered without keys, so a new initialName on recomposition does not reset text the user
    // has typed.
    var name by remember { mutableStateOf(initialName) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Reads busy when called rather than when built, so outside taps or back are ignored while a
    // save is running.
    val requestDismiss = remember(dismiss) {
        { if (!busy) dismiss() }
    }
    Dialog(onDismissRequest = requestDismiss) {
        Column(
            Modifier.fillMaxWidth()
                .background(PhoneBg, RoundedCornerShape(18.dp))
                .padding(22.dp),
        ) {
            PhoneText("Rename this device", 23, bold = true)
            PhoneText(
                "Optional: choose a name you will recognise in your device list.",
                13,
                PhoneMuted,
                modifier = Modifier.padding(vertical = 16.dp),
            )
            val onValue = remember {
                { value: String ->
                    if (!busy) {
                        // Pasting 100 characters keeps only the first 80, and any edit clears a
                        // shown error.
                        name = value.take(80)
                        error = ""
                    }
                }
            }
            PhoneInput(name, "Device name", onChange = onValue)
            if (error.isNotBlank()) {
                PhoneText(
                    error,
                    13,
                    PhoneAccent,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            val saveLabel = if (busy) "Saving\u2026" else "Save"
            val saveAction = remember(initialName, dismiss, scope, save) {
                {
                    if (!busy) {
                        // Compares the cleaned value, so input that cleans to initialName just
                        // closes the dialog without calling save.
                        val next = LfxDeviceNames.clean(name)
                        if (next.isBlank()) {
                            error = "Enter a device name."
                        } else if (next == initialName) {
                            dismiss()
                        } else {
                            // Set before launching, so a second tap in the same frame sees busy
                            // and does nothing.
                            busy = true
                            scope.launch {
                                try {
                                    save(next)
                                    dismiss()
                                } catch (cancelled: CancellationException) {
                                    // Rethrown so cancelling the scope, as when the dialog leaves
                                    // composition, is not shown as a save error.
                                    throw cancelled
                                } catch (saveError: Exception) {
                                    // Keeps the dialog open with the exception's message, or the
                                    // fallback text when it has none.
                                    error = saveError.message
                                        ?: "Could not save. Try again."
                                } finally {
                                    // Cleared on success, failure and cancellation alike, so the
                                    // user can edit and retry.
                                    busy = false
                                }
                            }
                        }
                    }
                }
            }
            PhoneButton(saveLabel, true, Modifier.fillMaxWidth(), saveAction)
            val cancel = remember(dismiss) {
                { if (!busy) dismiss() }
            }
            PhoneButton(
                "Cancel",
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                onClick = cancel,
            )
        }
    }
}
