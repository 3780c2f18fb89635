package com.melnorel.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// This excerpt of the file holds the activation screen of the phone app: the
// code entry field, the activate and cancel buttons, and the status messages.
// Members used here but declared in other parts of the file:
//   fun PhoneText(text: String, size: Int, color: Color, bold: Boolean, modifier: Modifier)
//   fun PhoneButton(text: String, fill: Boolean, modifier: Modifier, onClick: () -> Unit)
//   fun PhoneInput(value: String, label: String, enabled: Boolean, onChange: (String) -> Unit)
private val PhoneMuted = Color(0xFFA2AABD)

@Composable
private fun PhoneActivation(lfx: PhoneLfx) {
    var entering by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    if (!entering) {
        PhoneButton("Enter activation code", modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { entering = true }
    } else {
        PhoneText("Activate this device", 20, bold = true, modifier = Modifier.padding(top = 18.dp))
        PhoneText("Enter the code given to you by LFX or your reseller. One code activates one device.", 13, PhoneMuted)
        // Input is ignored while busy, so the code cannot change during activation. Text is
        // uppercased, stripped of anything but letters, digits and hyphens, and capped at 32
        // characters; "lfx-ab12 cd34" becomes "LFX-AB12CD34".
        PhoneInput(code, "LFX activation code") { raw -> if (!busy) code = raw.uppercase().filter { it.isLetterOrDigit() || it == '-' }.take(32) }
        // Hiding both buttons while busy prevents a second launch or a cancel mid-request.
        if (busy) PhoneText("Confirming activation…", 14, PhoneMuted)
        else {
            PhoneButton("Activate Premium", true, Modifier.fillMaxWidth()) {
                val normalized = code.trim()
                // A complete code is 23 characters, like "LFX-AB12-CD34-EF56-GH78"; non-ASCII
                // letters that pass the input filter fail here.
                if (!normalized.matches(Regex("LFX-[A-Z0-9]{4}(?:-[A-Z0-9]{4}){3}"))) error = "Enter the complete LFX activation code."
                else {
                    busy = true
                    error = ""
                    lfx.scope.launch {
                        runCatching { lfx.activate(code.trim()) }
                            .onSuccess { code = "" }
                            .onFailure { error = "LFX could not confirm this code right now. Try again in a moment." }
                        // runCatching absorbs the failure, so busy is cleared on either outcome.
                        busy = false
                    }
                }
            }
            PhoneButton("Cancel", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { entering = false; error = "" }
        }
        if (error.isNotBlank()) PhoneText(error, 14, PhoneMuted, modifier = Modifier.padding(vertical = 12.dp))
    }
}
