package com.melnorel.tv

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

private val PhoneBg = Color(0xFF0B101A)
private val PhoneMuted = Color(0xFFA2AABD)
private val PhoneAccent = Color(0xFF69BFFF)

// Root screen: picks the page to show, lays out the header and bottom bar and draws the playlist, resume and PIN dialogs.
@Composable
private fun PhoneRoot(lfx: PhoneLfx) {
    // Welcome replaces the whole screen, and the early return also keeps the playlist, resume and
    // PIN dialogs below from drawing over it.
    if (lfx.page == "welcome" || (lfx.profiles.isEmpty() && lfx.page == "live")) { PhoneWelcome(lfx); return }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val fullscreenPlayer = lfx.page == "player" && landscape
    // On Live with a channel playing, Back stops the preview instead of leaving. On Live with
    // nothing playing the handler is off, so Back falls through to the system.
    BackHandler(enabled = lfx.page != "live" || lfx.playingChannel != null) { if (lfx.page == "live") lfx.stopPreview() else lfx.back() }
    Column(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(PhoneBg, PhoneBg))).statusBarsPadding().navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Fullscreen playback and landscape Live or Sports get no header at all.
        if (fullscreenPlayer || (landscape && lfx.page in listOf("live", "sports"))) { /* No header here. */ }
        else if (!landscape && lfx.page in listOf("live", "favourites")) PhoneFocusHeader(lfx)
        else if (!fullscreenPlayer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            PhoneText("LFX", 27, PhoneAccent, bold = true); PhoneText("  PLAYER", 10, PhoneMuted); Spacer(Modifier.weight(1f))
            // These pages show Back and every other page shows Account; both lists must stay
            // identical or the label and the action disagree.
            PhoneButton(if (lfx.page in listOf("player", "connection", "episodes", "premium", "account", "playlists", "more")) "‹ Back" else "Account") { if (lfx.page in listOf("player", "connection", "episodes", "premium", "account", "playlists", "more")) lfx.back() else lfx.navigate("account") }
        }
        }
        if (lfx.message.isNotBlank() && !fullscreenPlayer) PhoneText(lfx.message, 12, Color(0xFF9FD9E7), modifier = Modifier.fillMaxWidth().padding(18.dp))
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Any page not listed, such as "movie" or "series", falls through to the library.
            when (lfx.page) {
                "connection" -> PhoneConnection(lfx)
                "playlists" -> PhonePlaylistSettings(lfx)
                "live" -> if (landscape && lfx.profiles.isNotEmpty()) PhoneWideGuide(lfx) else PhoneFocusScreen(lfx)
                "sports" -> PhoneSports(lfx)
                "episodes" -> { val rows = lfx.episodes; LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp)) { item { PhoneText(lfx.episodeTitle?.name.orEmpty(), 23, bold = true) }; items(rows.size, key = { rows[it].id }) { PhoneEpisode(rows, lfx, it) } } }
                "player" -> PhonePlayback(lfx, fullscreenPlayer)
                "more" -> PhoneSettings(lfx)
                "premium" -> PhonePremium(lfx)
                "account" -> PhoneAccount(lfx)
                "favourites" -> PhoneFocusScreen(lfx)
                else -> PhoneLibrary(lfx)
            }
        }
        // The bottom bar shows only on the six tab routes and hides in landscape Live and Sports;
        // this list must match the tabs below.
        if (!fullscreenPlayer && !(landscape && lfx.page in listOf("live", "sports")) && lfx.page in listOf("live", "movie", "series", "sports", "favourites", "more")) Row(Modifier.fillMaxWidth().background(Color(0xFF101827)).padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            listOf(Triple("live", "▣", "Live TV"), Triple("movie", "▷", "Movies"), Triple("series", "▤", "Series"), Triple("sports", "◉", "Sports"), Triple("favourites", "♡", "Favourites"), Triple("more", "⚙", "Settings")).forEach { (route, icon, label) ->
                Column(Modifier.weight(1f).heightIn(min = 54.dp).clickable { lfx.navigate(route) }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { PhoneText(icon, 21, if (lfx.page == route) PhoneAccent else PhoneMuted); PhoneText(label, 10, if (lfx.page == route) Color.White else PhoneMuted) }
            }
        }
    }
    if (lfx.choosePlaylist) Dialog(onDismissRequest = { lfx.choosePlaylist = false }) { Column(Modifier.fillMaxWidth().background(PhoneBg, RoundedCornerShape(18.dp)).padding(22.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PhoneText("Your playlists", 22, bold = true)
        lfx.eligible().forEach { PhoneButton(it.name, selected = it.id == lfx.profile?.id, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { lfx.selectProfile(it) } }
        // The dialog closes first. The policy is asked with the current playlist count, and when
        // it refuses, the user goes to the premium page instead.
        PhoneButton("Add playlist", modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { lfx.choosePlaylist = false; if (lfx.policy.canAddPlaylist(lfx.profiles.size)) lfx.openPlaylistEditor() else lfx.navigate("premium") }
    } }
    // The position is in milliseconds and whole minutes are shown; 150000 becomes "2 min", and
    // anything under a minute shows "0 min". Start over clears the saved position before playing
    // from 0.
    lfx.pendingResume?.let { (item, position) -> Dialog(onDismissRequest = { lfx.pendingResume = null }) { Column(Modifier.background(PhoneBg, RoundedCornerShape(18.dp)).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { PhoneText("Continue watching?", 22, bold = true); PhoneText(item.label, 14, PhoneMuted, modifier = Modifier.padding(vertical = 16.dp)); PhoneButton("Resume from ${position / 60000} min", selected = true, modifier = Modifier.fillMaxWidth()) { lfx.playVod(item, position) }; PhoneButton("Start over", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { lfx.watch.startOver(item); lfx.playVod(item, 0L) } } } }
    PhoneProgrammeDialog(lfx)
    // The PIN field keeps digits only, capped at 8; pasting "12a34" leaves "1234". The entry
    // resets each time the dialog opens. On success the dialog is cleared before the action runs,
    // so an action that sets a new pin request is not wiped.
    lfx.pinAction?.let { action -> Dialog(onDismissRequest = { lfx.pinAction = null }) { val pin = remember { mutableStateOf("") }; Column(Modifier.background(PhoneBg, RoundedCornerShape(18.dp)).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { PhoneText(lfx.pinNotice, 18); PhoneInput(pin.value, "Parental PIN", true) { value -> pin.value = value.filter(Char::isDigit).take(8) }; PhoneButton("Unlock", modifier = Modifier.fillMaxWidth()) { if (lfx.parent.check(pin.value)) { lfx.adultUnlocked = true; lfx.pinAction = null; action() } else lfx.pinNotice = "Incorrect PIN. Please try again." } } } }
}
