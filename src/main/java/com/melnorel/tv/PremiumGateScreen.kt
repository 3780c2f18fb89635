/*
 * Renders Compose for TV screens for a premium upgrade gate, an account preview and a home page.
 * PremiumGateScreen picks one of three layouts: a test notice when ALL_FEATURES_UNLOCKED is true,
 * the account preview when requested is "account", or otherwise two plan tiles with account and
 * purchase buttons. Navigation is left to the caller through lambdas. The only state here is a
 * message string plus local focus flags and text fields. FlatAction, FlatHomeTile and DemoInput
 * share one focus-driven look: onFocusChanged writes a remembered Boolean, and the next
 * recomposition redraws border and background from it.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Shared palette read by every composable below; being private, it cannot be reused outside this
 * file.
 */
private val BG = Color(0xFF07111B)
private val TILE = Color(0xFF152330)
private val LINE = Color(0xFF263848)
private val WHITE = Color(0xFFF3F7FF)
private val GRAY = Color(0xFF9AAEBC)
private val BLUE = Color(0xFF1673E8)

@Composable
fun PremiumGateScreen(requested: String, onGoAccount: () -> Unit, onGoPremium: () -> Unit, onBack: () -> Unit) {
    // The state is keyed on requested, so a change of requested creates fresh state starting at
    // "". A purchase notice set on the plans layout is therefore gone after the caller switches to
    // "account", and the reverse holds too.
    val message = remember(requested) { mutableStateOf("") }
    // Development builds unlock everything and show a test notice instead of the plans.
    if (LfxDevLicense.ALL_FEATURES_UNLOCKED) {
        Column(
            modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("LFX PREMIUM TEST — ACTIVE", color = Color(0xFF6EC7FF), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text("All premium player features are enabled in this development build.", color = WHITE, fontSize = 17.sp)
            Text("Unlimited playlists • TV, Movies and Series • Sports Guide • Search • Parental Controls • 5 theme styles", color = GRAY, fontSize = 15.sp)
            Text("Open Settings to test Themes and Parental Controls. No payment or login is required for testing.", color = GRAY, fontSize = 14.sp)
            FlatAction("← Return to TV", onBack)
            Text("NOT FOR SALE: Google Play Billing, LFX accounts and five-device licensing are not connected yet.", color = Color(0xFFFFCE82), fontSize = 12.sp)
        }
        // The early return stops this function emitting anything else. Because the flag is checked
        // before requested, even requested == "account" shows only the notice.
        return
    }

    // Only the exact string "account" selects the preview; any other value, empty included, falls
    // through to the plans. onGoPremium becomes the preview's back action, and the setter lambda
    // lets the preview write into the message state owned here.
    if (requested == "account") {
        AccountPreviewScreen(onGoPremium, { message.value = it }, message.value)
        return
    }

    // verticalScroll comes before padding, so the padding scrolls together with the content
    // instead of staying fixed around it.
    Column(
        modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("LFX PREMIUM", color = WHITE, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            FlatAction("← Live TV", onBack)
        }

        // Each tile takes weight(1f), so the two split the row width equally after the 15.dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PlanTile(
                name = "FREE",
                price = "$0",
                note = "Current plan",
                features = listOf("One playlist", "Basic Live TV", "Full-screen channel playback"),
                modifier = Modifier.weight(1f),
                highlighted = false,
            )
            PlanTile(
                name = "PREMIUM",
                price = "$25",
                note = "One-time lifetime purchase",
                features = listOf("Movies and Series", "Favourites, preview and Settings", "Multiple playlists and split screen", "5 registered devices included"),
                modifier = Modifier.weight(1f),
                highlighted = true,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // primary = true keeps this button filled with BLUE even when unfocused, unlike the
            // purchase button beside it.
            FlatAction("Create LFX Account", onGoAccount, Modifier.weight(1f), true)
            // The click only sets message; no navigation callback or other work runs.
            FlatAction(
                "Purchase lifetime — $25",
                { message.value = "DEMO ONLY: Google Play Billing is not connected. No purchase was made." },
                Modifier.weight(1f),
            )
        }

        // isNotBlank hides the line while message is still "" at first composition or after
        // requested changes.
        if (message.value.isNotBlank()) Text(message.value, color = Color(0xFFFFCE82), fontSize = 13.sp)
        Text(
            "TEST BUILD • Pricing preview only. Purchases are disabled until Google Play Billing and secure device tracking are ready.",
            color = GRAY,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws one static plan card. highlighted switches the border to 2.dp BLUE instead of 1.dp LINE,
 * and changes the name colour from GRAY. Each feature is one Text with maxLines = 1, so a feature
 * too long for half the row is cut rather than wrapped. modifier sits before background, so the
 * caller's weight sizes the whole card.
 */
@Composable
private fun PlanTile(name: String, price: String, note: String, features: List<String>, modifier: Modifier = Modifier, highlighted: Boolean) {
    Column(
        modifier = modifier
            .background(TILE, RoundedCornerShape(4.dp))
            .border(if (highlighted) 2.dp else 1.dp, if (highlighted) BLUE else LINE, RoundedCornerShape(4.dp))
            .padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(name, color = if (highlighted) Color(0xFF70B6FF) else GRAY, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(price, color = WHITE, fontSize = 33.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            Text(note, modifier = Modifier.padding(bottom = 6.dp), color = GRAY, fontSize = 12.sp)
        }
        // Each entry is prefixed with a check mark and two spaces. An empty list leaves just the
        // name and price rows.
        features.forEach { Text("✓  $it", color = WHITE, fontSize = 14.sp, maxLines = 1) }
    }
}

/**
 * Shows the account preview. email and password are remembered without a key, so they persist only
 * while this composable stays in composition; once PremiumGateScreen stops calling it they are
 * lost. The message text is owned by the caller: onMessage writes to it and the new value comes
 * back in through message.
 */
@Composable
private fun AccountPreviewScreen(onBack: () -> Unit, onMessage: (String) -> Unit, message: String) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(25.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("LFX ACCOUNT", color = WHITE, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            FlatAction("← Premium", onBack)
        }
        Text("Create an account to use your Premium purchase on multiple devices.", color = GRAY, fontSize = 14.sp)

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier.weight(1f).background(TILE, RoundedCornerShape(4.dp)).padding(19.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("CREATE ACCOUNT • PREVIEW", color = WHITE, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                DemoInput("Email address", email.value, { email.value = it })
                DemoInput("Password", password.value, { password.value = it }, true)
                // The notice is set first and then only the password is cleared, so the email
                // stays typed in. Both writes happen in one click handler and show in the next
                // recomposition.
                FlatAction("Create Account", { onMessage("Demo screen: your email and password were not sent or saved. Account creation is not yet enabled."); password.value = "" }, Modifier.fillMaxWidth(), true)
                Text("No account is created in this beta.", color = GRAY, fontSize = 12.sp)
            }
            Column(
                modifier = Modifier.weight(1f).background(TILE, RoundedCornerShape(4.dp)).padding(19.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("PREMIUM DEVICES", color = WHITE, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Not connected", color = Color(0xFF70B6FF), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Five device slots are included with the $25 lifetime purchase.", color = GRAY, fontSize = 13.sp)
                Text("Device activation appears after account connection.", color = GRAY, fontSize = 13.sp)
            }
        }
        // The notice appears only after onMessage has stored a non-blank text.
        if (message.isNotBlank()) Text(message, color = Color(0xFFFFCE82), fontSize = 13.sp)
        Text("Authentication and device-limit enforcement require a secure server. Do not use real passwords in this preview.", color = GRAY, fontSize = 12.sp)
    }
}

/**
 * Draws a labelled single-line field whose text is hoisted: it shows value and reports edits
 * through onValueChange, keeping only a focus flag itself. With password = true,
 * PasswordVisualTransformation masks the display only; onValueChange still receives the real
 * characters.
 */
@Composable
private fun DemoInput(label: String, value: String, onValueChange: (String) -> Unit, password: Boolean = false) {
    val focused = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(label, color = GRAY, fontSize = 12.sp)
        // onFocusChanged sits before background and border in the chain, and the border reads
        // focused.value, so a focused field draws a 2.dp BLUE border and an unfocused one a 1.dp
        // LINE border.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused.value = it.isFocused }
                .background(BG, RoundedCornerShape(5.dp))
                .border(if (focused.value) 2.dp else 1.dp, if (focused.value) BLUE else LINE, RoundedCornerShape(5.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp),
            singleLine = true,
            textStyle = TextStyle(color = WHITE, fontSize = 15.sp),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(BLUE),
        )
    }
}

/**
 * Draws a focusable text button. For the fill, focus or primary gives BLUE, otherwise TILE. A
 * plain button goes from TILE with a 1.dp LINE border to BLUE with a 2.dp WHITE border when
 * focused. A primary button is BLUE either way, so only its border shows focus.
 */
@Composable
private fun FlatAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, primary: Boolean = false) {
    val focused = remember { mutableStateOf(false) }
    val bg = if (focused.value) BLUE else if (primary) BLUE else TILE
    // The caller's modifier comes first, so weight or width apply to the whole button.
    // onFocusChanged is placed before clickable, which is the focus target, so it sees that node's
    // focus changes.
    Box(
        modifier = modifier
            .onFocusChanged { focused.value = it.isFocused }
            .background(bg, RoundedCornerShape(5.dp))
            .border(if (focused.value) 2.dp else 1.dp, if (focused.value) WHITE else LINE, RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With width fixed by weight or width(230.dp), a long label is shown on one line and ends
        // with an ellipsis.
        Text(label, color = WHITE, fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/**
 * Stateless home page: the caller supplies the channel count, an optional now-playing title and
 * one callback per destination.
 */
@Composable
fun FlatHomeScreen(nowPlaying: String?, liveCount: Int, onLive: () -> Unit, onMovies: () -> Unit, onSeries: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(BG).padding(20.dp), verticalArrangement = Arrangement.spacedBy(17.dp), horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier.fillMaxWidth().background(TILE, RoundedCornerShape(4.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("WELCOME TO LFX", color = Color(0xFF6CB7FF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("Your TV, without the clutter.", color = WHITE, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // For liveCount = 120 and nowPlaying = "News", this reads "120 live channels available
            // •  Now: News". A null nowPlaying leaves just the count, because the elvis operator
            // adds "".
            Text(
                "$liveCount live channels available" +
                    (nowPlaying?.let { "  •  Now: $it" } ?: ""),
                color = GRAY,
                fontSize = 14.sp,
                maxLines = 1,
            )
            // Fixed at 230.dp wide and primary, so it stays filled even when unfocused.
            FlatAction("▶ Watch Live TV", onLive, Modifier.width(230.dp), true)
        }

        Text("EXPLORE", color = GRAY, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.Top) {
            // The three tiles get equal widths, and this tile calls onLive just as the hero button
            // does.
            FlatHomeTile("▣ Live TV", "Channels + EPG", Modifier.weight(1f), onLive)
            FlatHomeTile("▣ Movies", "Included in Free", Modifier.weight(1f), onMovies)
            FlatHomeTile("▣ Series", "Included in Free", Modifier.weight(1f), onSeries)
        }
        Text(
            "FREE: 1 playlist with TV, Movies and Series  |  PREMIUM: multiple playlists + advanced controls",
            color = GRAY,
            fontSize = 13.sp,
        )
    }
}

/**
 * Draws a fixed 107.dp high clickable card. Focus switches the fill colour and a 2.dp WHITE border
 * through the same onFocusChanged-before-clickable order used in FlatAction.
 */
@Composable
private fun FlatHomeTile(title: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .height(107.dp)
            .onFocusChanged { focused.value = it.isFocused }
            .background(if (focused.value) Color(0xFF1A477C) else TILE, RoundedCornerShape(4.dp))
            .border(if (focused.value) 2.dp else 1.dp, if (focused.value) WHITE else LINE, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = WHITE, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = GRAY, fontSize = 13.sp)
    }
}
