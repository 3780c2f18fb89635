package com.melnorel.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val PhoneAccent = Color(0xFF69BFFF)

private val PhoneMuted = Color(0xFFA2AABD)

@Composable
private fun PhoneAccount(lfx: PhoneLfx) {
    var renameDevice by remember { mutableStateOf(false) }
    // Read so the screen recomposes whenever the account changes
    lfx.accountVersion
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), Arrangement.Top, Alignment.Start) {
        PhoneText("Your LFX account", size = 27, heading = true)
        PhoneText(
            if (lfx.account.signedIn) {
                // A signed-in account with a blank email still gets a status line.
                lfx.account.email.ifBlank { "This device is activated" }
            } else {
                "Sign in here with your email. Use the same account on your phone and TV."
            },
            size = 15,
            color = PhoneMuted,
            modifier = Modifier.padding(vertical = 18.dp)
        )
        if (!lfx.account.signedIn) {
            if (!lfx.signInCodeSent) {
                PhoneInput(
                    value = lfx.signInEmail,
                    label = "Email address",
                    onValueChange = { if (!lfx.signInBusy) lfx.signInEmail = it }
                )
                // While busy the button is replaced by status text, so a second send cannot start.
                if (lfx.signInBusy) {
                    PhoneText("Sending code…", size = 14, color = PhoneMuted)
                } else {
                    PhoneButton(
                        text = "Email me a sign-in code",
                        primary = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { lfx.sendSignInCode() }
                    )
                }
            } else {
                PhoneText(
                    "Check your email for a six-digit code.",
                    size = 14,
                    color = PhoneMuted,
                    modifier = Modifier.padding(bottom = 14.dp)
                )
                PhoneInput(
                    value = lfx.signInCode,
                    label = "Six-digit sign-in code",
                    onValueChange = {
                        if (!lfx.signInBusy) lfx.signInCode = it.filter { character -> character in '0'..'9' }.take(6)
                    }
                )
                // The same applies to verifying: no sign-in, resend or email change while busy.
                if (lfx.signInBusy) {
                    PhoneText("Signing in…", size = 14, color = PhoneMuted)
                } else {
                    PhoneButton(
                        text = "Sign in",
                        primary = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { lfx.verifySignInCode() }
                    )
                    PhoneButton(
                        text = "Send a new code",
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        onClick = { lfx.sendSignInCode() }
                    )
                    PhoneButton(
                        text = "Use a different email",
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        onClick = {
                            lfx.signInCodeSent = false
                            lfx.signInCode = ""
                            lfx.message = ""
                        }
                    )
                }
            }
        } else {
            PhoneText(if (lfx.policy.premium) "Premium active" else "Free account", size = 16, color = PhoneAccent, heading = true)
            PhoneText(lfx.account.message, size = 13, color = PhoneMuted)
            if (!lfx.policy.premium) {
                PhoneButton(
                    "Explore Premium",
                    primary = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                ) { lfx.navigate("premium") }
            }
            PhoneText(lfx.billing.message, size = 13, color = PhoneMuted, modifier = Modifier.padding(top = 12.dp))
            if (lfx.billing.busy) {
                PhoneText("Checking Premium…", size = 14, color = PhoneMuted)
            } else {
                PhoneButton(
                    "Refresh Premium access",
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                ) { lfx.billing.restore() }
            }
            lfx.account.deviceProfile?.let { profile -> PhoneRegisteredDevices(profile) }
            // The name on the profile entry marked current wins. It falls back to
            // account.deviceName when there is no profile or no current entry.
            val deviceName = lfx.account.deviceProfile?.devices?.firstOrNull { it.current }?.name ?: lfx.account.deviceName
            PhoneText("This device: $deviceName", size = 14, color = PhoneMuted, modifier = Modifier.padding(top = 14.dp))
            PhoneButton("Rename this device", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { renameDevice = true }
            // Suspend work runs in lfx.scope because click handlers cannot suspend.
            PhoneButton("Sync favourites now", modifier = Modifier.fillMaxWidth().padding(top = 18.dp)) { lfx.scope.launch { syncFavourites(lfx) } }
            PhoneButton(
                if (lfx.account.enabled) "Favourites sync · On" else "Favourites sync · Off",
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
            ) {
                lfx.account.enabled = !lfx.account.enabled
                // Toggling the flag alone does not recompose; bumping accountVersion, which is
                // read at the top, refreshes the On/Off label.
                lfx.accountVersion++
            }
            PhoneButton("Sign out of this phone", modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                lfx.scope.launch { signOutOfPhone(lfx) }
            }
        }
        // Shown whether or not the user is signed in, but only on the account page and while
        // billing is not active.
        if (lfx.page == "account" && !lfx.billing.active) PhoneActivation(lfx)

        PhoneButton(
            "Privacy policy",
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        ) { LfxAccountHelp.open(lfx.activity, "https://media-app.example/privacy.html") }
        PhoneButton(
            "Delete your LFX account",
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        ) { LfxAccountHelp.showDeletion(lfx.activity) }
        PhoneText(
            "Your watch progress stays on this device. Favourites sync requires Premium and the same playlist on each device.",
            size = 12,
            color = PhoneMuted,
            modifier = Modifier.padding(top = 22.dp)
        )
    }
    // Drawn outside the scrolling Column. The dialog closes only through its callback, which
    // resets the remembered flag.
    if (renameDevice) PhoneRenameDevice(lfx) { renameDevice = false }
}
