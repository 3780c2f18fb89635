package com.melnorel.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val PhoneAccent = Color(0xFF69BFFF)
private val PhoneMuted = Color(0xFFA2AABD)

// Premium section: the offer text, the feature list, the purchase and restore buttons
// and, while Premium is not active, the activation block.
@Composable
private fun PhonePremium(lfx: PhoneLfx) {
    // This bare read of accountVersion has no other use here. If it is Compose state, reading it
    // makes this section recompose when the account changes.
    lfx.accountVersion
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PhoneText("LFX PREMIUM", 11, PhoneAccent, bold = true)
        PhoneText("Your whole player.\nOne lifetime plan.", 32, bold = true, modifier = Modifier.padding(vertical = 20.dp))
        PhoneText("US$25 · Lifetime access · Up to five registered devices", 16)
        listOf(
            "Movies and Series with resume and episode browsing",
            "Multiple playlists and one shared favourites collection",
            "Live TV preview and programme guide",
            "Sports Guide with Football (soccer) listings",
            "Last added, title and year sorting",
            "Account-based favourites syncing",
            "Playlist and category settings",
        ).forEach { PhoneText("✓  $it", 14, PhoneMuted, modifier = Modifier.padding(vertical = 9.dp)) }
        PhoneText("Free includes one playlist and basic Live TV. LFX does not supply channels, films or subscriptions. Split screen and recordings are available on supported Android TV devices.", 12, PhoneMuted, modifier = Modifier.padding(vertical = 18.dp))
        PhoneText(lfx.billing.message, 13, PhoneMuted, modifier = Modifier.padding(vertical = 15.dp))

        // One button serves both states: it opens the account screen when signed in and starts
        // sign-in otherwise.
        PhoneButton(if (lfx.account.signedIn) "Your LFX account" else "Sign in with email", true, Modifier.fillMaxWidth(), {
            if (lfx.account.signedIn) lfx.navigate("account") else lfx.signIn()
        })
        if (lfx.billing.canBuy) {
            // When price is null, the label ends at the separator with no amount.
            PhoneButton("Buy Premium · ${lfx.billing.price ?: ""}", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                lfx.billing.buy()
            }
        }
        // While billing is busy, the refresh button is replaced by text, so a second restore
        // cannot be started meanwhile.
        if (lfx.billing.busy) PhoneText("Please wait…", 14, PhoneMuted)
        else PhoneButton("Refresh Premium access", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            // Restore runs only when billing is configured. Otherwise the user gets a sign-in
            // prompt instead.
            if (lfx.billing.configured) lfx.billing.restore() else lfx.message = "Sign in to your LFX account first."
        }
        if (!lfx.billing.active) PhoneActivation(lfx)
    }
}
