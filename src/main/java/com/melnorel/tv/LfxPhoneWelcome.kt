/*
 * Shows a phone welcome screen with a brand header, a screenshot carousel and an introduction with
 * action buttons. It chooses a side-by-side landscape layout or a stacked portrait layout by
 * comparing the measured width and height. All navigation goes through PhoneLfx: navigate with
 * route strings, signIn, back and openPlaylistEditor. PhoneWelcome creates a showChoice flag and
 * passes it to welcomeIntroduction, whose primary button sets it; PhoneWelcome then shows the
 * Xtream Codes or M3U choice dialog. SpotlightArtwork keeps its own selected-slide index and
 * fullscreen flag, separate from that shared state.
 */
package com.melnorel.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun PhoneWelcome(lfx: PhoneLfx) {
    // The handler is enabled only while lfx.page equals "welcome"; on any other page, system back
    // is left to other handlers.
    BackHandler(enabled = lfx.page == "welcome") { lfx.back() }
    // This uses plain remember rather than a saveable variant, so the open dialog is not kept if
    // the composition is recreated.
    val showChoice = remember { mutableStateOf(false) }
    val accent = Color(0xFF9CDDF6)
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF070C16)).statusBarsPadding().navigationBarsPadding()) {
        // The comparison is strict, so a 800x400dp area is landscape and a square area counts as
        // portrait. The measured size excludes the status and navigation bar padding applied
        // before it.
        val isLandscape = maxWidth > maxHeight
        // Vertical scrolling keeps the buttons reachable when the fixed-height artwork and text
        // exceed a short screen.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = if (isLandscape) 36.dp else 26.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.widthIn(max = 1000.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.lfx_brand_logo), "LFX Player", Modifier.width(112.dp).height(52.dp))
                Spacer(Modifier.weight(1f))
                // The label and the action both read account.signedIn, so the button says "My
                // account" exactly when it navigates to "account".
                Box(Modifier.clickable(role = Role.Button) { if (lfx.account.signedIn) lfx.navigate("account") else lfx.signIn() }.padding(14.dp)) { PhoneText(if (lfx.account.signedIn) "My account" else "Sign in", 13, bold = true) }
            }
            if (isLandscape) {
                // The two equal weights split the row in half, and the text half is capped at
                // 480dp.
                Row(Modifier.widthIn(max = 1000.dp).fillMaxWidth().padding(top = 12.dp), Arrangement.spacedBy(36.dp), Alignment.CenterVertically) {
                    SpotlightArtwork(Modifier.weight(1f).height(250.dp))
                    Box(Modifier.weight(1f).widthIn(max = 480.dp)) { welcomeIntroduction(accent, lfx, showChoice, true) }
                }
            } else {
                // The label reaches the outer BoxWithConstraints scope from inside the Column.
                // Widths below 370dp, such as 360dp, get 230dp artwork; wider screens get 265dp.
                SpotlightArtwork(Modifier.widthIn(max = 480.dp).fillMaxWidth().height(if (this@BoxWithConstraints.maxWidth < 370.dp) 230.dp else 265.dp))
                Box(Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(top = 18.dp)) { welcomeIntroduction(accent, lfx, showChoice, false) }
            }
        }
    }
    // The dialog sits outside the layout box, so it shows over either orientation. Dismissing it
    // by tapping outside or pressing back clears the flag.
    if (showChoice.value) Dialog(onDismissRequest = { showChoice.value = false }) {
        Column(Modifier.fillMaxWidth().background(Color(0xFF111B2A), RoundedCornerShape(20.dp)).border(1.dp, Color(0xFF30445E), RoundedCornerShape(20.dp)).padding(22.dp)) {
            PhoneText("Connect your playlist", 23, bold = true)
            PhoneText("Choose the details your provider gave you.", 14, PhoneMuted, modifier = Modifier.padding(top = 12.dp, bottom = 22.dp))
            // Each choice clears the flag before opening the editor, so the dialog is gone when
            // the editor appears. The second argument is false here and true for M3U.
            welcomeAction("Xtream Codes", true) { showChoice.value = false; lfx.openPlaylistEditor(null, false) }
            PhoneText("Server, username & password", 12, PhoneMuted, modifier = Modifier.padding(top = 7.dp, bottom = 18.dp))
            welcomeAction("M3U playlist") { showChoice.value = false; lfx.openPlaylistEditor(null, true) }
            PhoneText("Connect using a playlist URL", 12, PhoneMuted, modifier = Modifier.padding(top = 7.dp, bottom = 18.dp))
            welcomeAction("Back") { showChoice.value = false }
        }
    }
}

@Composable private fun welcomeAction(text: String, primary: Boolean = false, onClick: () -> Unit) {
    // Non-primary buttons use a gradient of two identical colours, which draws a flat fill while
    // both cases stay a Brush.
    val brush = if (primary) Brush.horizontalGradient(listOf(Color(0xFF389BDD), Color(0xFF4860E5)))
    else Brush.horizontalGradient(listOf(Color(0xFF172132), Color(0xFF172132)))
    // The 56dp minimum height keeps every action a comfortable touch target, even with short
    // labels.
    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp).background(brush, RoundedCornerShape(13.dp)).border(1.dp, if (primary) Color(0xFF4C8CE7) else Color(0xFF2A374A), RoundedCornerShape(13.dp))
        .clickable(role = Role.Button, onClick = onClick).padding(16.dp), contentAlignment = Alignment.Center) { PhoneText(text, 14, bold = true) }
}

/**
 * In landscape the heading gap and headline size shrink, and the subtitle, format hint and help
 * link are left out to fit beside the artwork.
 */
@Composable private fun welcomeIntroduction(
    accent: Color,
    lfx: PhoneLfx,
    showChoice: MutableState<Boolean>,
    isLandscape: Boolean = false,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        PhoneText("WELCOME TO LFX", 11, bold = true, color = accent, modifier = Modifier.padding(bottom = if (isLandscape) 10.dp else 20.dp))
        PhoneText("Your screen.\nYour way to watch.", if (isLandscape) 26 else 32, bold = true)
        if (!isLandscape) {
            PhoneText("Connect your playlist and make yourself at home.", 15, PhoneMuted, modifier = Modifier.padding(top = 18.dp, bottom = 26.dp))
        }
        if (isLandscape) Spacer(Modifier.height(18.dp))
        // This only sets the shared flag; the choice dialog itself is drawn by PhoneWelcome, which
        // reads it.
        welcomeAction("Add my playlist  +", true) { showChoice.value = true }
        Spacer(Modifier.height(11.dp))
        welcomeAction("Explore the player  ▷") { lfx.navigate("premium") }
        if (!isLandscape) {
            PhoneText("Xtream Codes or M3U", 11, PhoneMuted, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 26.dp))
        }
        // This disclaimer appears in both orientations, with only its top padding changing.
        PhoneText("Player only. Bring your own content.", 10, PhoneMuted, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = if (isLandscape) 14.dp else 18.dp))
        if (!isLandscape) {
            // The help link goes to the same "account" route as the signed-in header button,
            // whether or not the user is signed in.
            Box(Modifier.align(Alignment.CenterHorizontally).clickable(role = Role.Button) { lfx.navigate("account") }.padding(14.dp)) { PhoneText("Privacy & account help", 11, PhoneMuted) }
        }
    }
}

@Composable private fun SpotlightArtwork(modifier: Modifier) {
    // The list is rebuilt on each composition, and its order fixes the tab indices, so reordering
    // it changes which slide index 0 shows.
    val slides = listOf(
        "EPG guide" to R.drawable.welcome_epg,
        "Sports Guide" to R.drawable.welcome_sports,
        "Playlists" to R.drawable.welcome_playlists,
    )
    // The index always lies in 0..2 because it is set only from the tab taps. The fullscreen
    // dialog reads it too, so the enlarged view matches the selected tab.
    val selected = remember { mutableIntStateOf(0) }
    val fullscreen = remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF0B1422))
                .border(1.dp, Color(0xFF304660), RoundedCornerShape(12.dp))
                .clickable(role = Role.Button) { fullscreen.value = true },
            contentAlignment = Alignment.Center
        ) {
            // For example, index 1 shows welcome_sports with the description "Sports Guide —
            // actual LFX screenshot". ContentScale.Fit letterboxes the image rather than cropping
            // it.
            Image(
                painterResource(slides[selected.intValue].second),
                slides[selected.intValue].first + " — actual LFX screenshot",
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
            // Each tab compares its own index with the selected one to choose its fill, border,
            // text colour and weight, so exactly one tab is highlighted.
            slides.forEachIndexed { index, slide ->
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .background(
                            if (index == selected.intValue) Color(0xFF1D3B59) else Color(0xFF111E2D),
                            RoundedCornerShape(9.dp)
                        )
                        .border(
                            1.dp,
                            if (index == selected.intValue) Color(0xFF6CBCEB) else Color(0xFF2B3B4D),
                            RoundedCornerShape(9.dp)
                        )
                        .clickable(role = Role.Tab) { selected.intValue = index }
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    PhoneText(
                        slide.first,
                        11,
                        if (index == selected.intValue) Color.White else PhoneMuted,
                        bold = index == selected.intValue
                    )
                }
            }
        }
        PhoneText(
            "Actual LFX screens · Example provider listings",
            10,
            PhoneMuted,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
    }
    // Turning off the platform default width lets the dialog column fill the whole screen.
    // systemBarsPadding keeps its content clear of the bars.
    if (fullscreen.value) Dialog(
        onDismissRequest = { fullscreen.value = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF070C16))
                .systemBarsPadding()
                .padding(16.dp)
        ) {
            PhoneText(slides[selected.intValue].first, 20, bold = true)
            // The weight gives the image all the height left between the title and the footer, so
            // the Close button stays on screen.
            Image(
                painterResource(slides[selected.intValue].second),
                slides[selected.intValue].first + " — enlarged LFX screenshot",
                Modifier.fillMaxWidth().weight(1f),
                contentScale = ContentScale.Fit
            )
            PhoneText(
                "Example provider listings. Content is not included with LFX.",
                11,
                PhoneMuted,
                modifier = Modifier.padding(vertical = 12.dp)
            )
            // Closing clears only the fullscreen flag, so the selected slide stays the same
            // afterwards.
            PhoneButton("Close screenshot", modifier = Modifier.fillMaxWidth(), onClick = { fullscreen.value = false })
        }
    }
}
