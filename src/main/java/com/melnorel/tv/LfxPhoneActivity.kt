/*
 * Hosts the phone version of the player. On a television it hands off to MainActivity; otherwise
 * it creates one PhoneLfx state holder and draws the Compose UI from it. PhoneRoot uses the string
 * page on PhoneLfx to choose a screen, and screens move between each other through navigate, back
 * and by setting fields on that same object. The activity lifecycle saves watch progress and
 * pauses or resumes the shared player. Account, Premium and activation screens call into the
 * account and billing members and start coroutines in lfx.scope. The last helpers only forward to
 * the composables or set a MutableState value.
 */
package com.melnorel.tv

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import java.text.DateFormat
import java.util.Date
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState

/**
 * Phone entry activity. It owns the PhoneLfx instance for its lifetime and ties the shared
 * player's playback to the activity's start, stop and destroy events.
 */
class LfxPhoneActivity : ComponentActivity() {
    /**
     * Assigned only in onCreate, and only when the device is not in television mode. Every later
     * lifecycle method checks isInitialized, because reading an unassigned lateinit property
     * throws.
     */
    internal lateinit var phone: PhoneLfx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A television UI mode sends the user to MainActivity and finishes this activity. The
        // early return means phone is never assigned on that path.
        val uiManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        if (uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        // Both system bars get the same fixed dark colour, rgb(9, 14, 27), before any content is
        // set.
        window.statusBarColor = android.graphics.Color.rgb(9, 14, 27)
        window.navigationBarColor = android.graphics.Color.rgb(9, 14, 27)
        LfxExpiryReminders.start(this)
        // PhoneLfx is built before setContent, so PhoneRoot always receives a ready instance.
        phone = PhoneLfx(this)
        setContent { PhoneRoot(phone) }
    }

    /**
     * Progress is saved first, while the player still holds the current position. playWhenReady is
     * read before pause(), because pausing a media3 player sets playWhenReady to false and the
     * intent to keep playing would be lost.
     */
    override fun onStop() {
        if (::phone.isInitialized) {
            phone.saveProgress()
            // Records whether playback was running when the activity left the screen, so onStart
            // knows whether to restart it.
            phone.resumeAfterBackground = phone.player.playWhenReady
            phone.player.pause()
        }
        super.onStop()
    }

    /**
     * Playback resumes only if it was running at the last onStop. Clearing the flag afterwards
     * stops a later start from resuming media the user paused.
     */
    override fun onStart() {
        super.onStart()
        if (::phone.isInitialized && phone.resumeAfterBackground) {
            phone.player.play()
            phone.resumeAfterBackground = false
        }
    }

    override fun onDestroy() {
        // Skipped on the television path, where phone was never created.
        if (::phone.isInitialized) phone.close()
        super.onDestroy()
    }
}


// Root screen: picks the page to show, lays out the header and bottom bar and draws the playlist, resume and PIN dialogs.
@Composable
private fun PhoneRoot(lfx: PhoneLfx) {
    // The early return skips the header, the pages and every dialog below, including the PIN and
    // resume dialogs. An empty profile list on the live page also falls back to the welcome
    // screen.
    if (lfx.page == "welcome" || (lfx.profiles.isEmpty() && lfx.page == "live")) { PhoneWelcome(lfx); return }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val fullscreenPlayer = lfx.page == "player" && landscape
    // Back is handled in-app on every page except live. On live it is handled only while a channel
    // preview plays, and it stops that preview. With nothing playing on live, the handler is
    // disabled and the system back leaves the activity.
    BackHandler(enabled = lfx.page != "live" || lfx.playingChannel != null) { if (lfx.page == "live") lfx.stopPreview() else lfx.back() }
    Column(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(PhoneBg, PhoneBg))).statusBarsPadding().navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // There are three header cases. Fullscreen playback, and live or sports in landscape, get
        // no header. Live and favourites in portrait get the focus header. Every other page gets
        // the title row with its Back or Account button.
        if (fullscreenPlayer || (landscape && lfx.page in listOf("live", "sports"))) { /* No header here. */ }
        else if (!landscape && lfx.page in listOf("live", "favourites")) PhoneFocusHeader(lfx)
        else if (!fullscreenPlayer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            PhoneText("LFX", 27, PhoneAccent, bold = true); PhoneText("  PLAYER", 10, PhoneMuted); Spacer(Modifier.weight(1f))
            // The same page list picks both the label and the action. Sub-pages show "‹ Back" and
            // call back(); top-level pages show "Account" and navigate to it. Adding a sub-page
            // means updating both lists.
            PhoneButton(if (lfx.page in listOf("player", "connection", "episodes", "premium", "account", "playlists", "more")) "‹ Back" else "Account") { if (lfx.page in listOf("player", "connection", "episodes", "premium", "account", "playlists", "more")) lfx.back() else lfx.navigate("account") }
        }
        }
        // The status message is hidden only in fullscreen playback, so it can push the page down
        // on every other screen.
        if (lfx.message.isNotBlank() && !fullscreenPlayer) PhoneText(lfx.message, 12, Color(0xFF9FD9E7), modifier = Modifier.fillMaxWidth().padding(18.dp))
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The Box takes the remaining height through weight(1f), leaving space for the bottom
            // bar. Pages not listed, such as movie and series, fall through to PhoneLibrary.
            when (lfx.page) {
                "connection" -> PhoneConnection(lfx)
                "playlists" -> PhonePlaylistSettings(lfx)
                "live" -> if (landscape && lfx.profiles.isNotEmpty()) PhoneWideGuide(lfx) else PhoneFocusScreen(lfx)
                "sports" -> PhoneSports(lfx)
                "episodes" -> { val rows = lfx.episodes; LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp)) { item { PhoneText(lfx.episodeTitle?.name.orEmpty(), 23, bold = true) }; items(rows.size, key = { rows[it].id }) { PhoneEpisodeItem(rows, lfx, it) } } }
                "player" -> PhonePlayback(lfx, fullscreenPlayer)
                "more" -> PhoneSettings(lfx)
                "premium" -> PhonePremium(lfx)
                "account" -> PhoneAccount(lfx)
                "favourites" -> PhoneFocusScreen(lfx)
                else -> PhoneLibrary(lfx)
            }
        }
        // The bottom bar shows only on the six top-level routes. It is also hidden in fullscreen
        // playback and in landscape live or sports, matching the header rule above.
        if (!fullscreenPlayer && !(landscape && lfx.page in listOf("live", "sports")) && lfx.page in listOf("live", "movie", "series", "sports", "favourites", "more")) Row(Modifier.fillMaxWidth().background(Color(0xFF101827)).padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            listOf(Triple("live", "▣", "Live TV"), Triple("movie", "▷", "Movies"), Triple("series", "▤", "Series"), Triple("sports", "◉", "Sports"), Triple("favourites", "♡", "Favourites"), Triple("more", "⚙", "Settings")).forEach { (route, icon, label) ->
                Column(Modifier.weight(1f).heightIn(min = 54.dp).clickable { lfx.navigate(route) }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { PhoneText(icon, 21, if (lfx.page == route) PhoneAccent else PhoneMuted); PhoneText(label, 10, if (lfx.page == route) Color.White else PhoneMuted) }
            }
        }
    }
    // The dialog closes before the policy check. If canAddPlaylist refuses the current number of
    // profiles, the user is sent to the premium page instead of the editor.
    if (lfx.choosePlaylist) Dialog(onDismissRequest = { lfx.choosePlaylist = false }) { Column(Modifier.fillMaxWidth().background(PhoneBg, RoundedCornerShape(18.dp)).padding(22.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PhoneText("Your playlists", 22, bold = true)
        // Only profiles returned by eligible() are listed, and the one whose id matches the
        // current profile is shown selected.
        lfx.eligible().forEach { PhoneButton(it.name, selected = it.id == lfx.profile?.id, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { lfx.selectProfile(it) } }
        PhoneButton("Add playlist", modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { lfx.choosePlaylist = false; if (lfx.policy.canAddPlaylist(lfx.profiles.size)) lfx.openPlaylistEditor() else lfx.navigate("premium") }
    } }
    // The position is in milliseconds and whole minutes are shown; 150000 becomes "2 min", and
    // anything under a minute shows "0 min". Start over clears the saved position after playVod,
    // which first saves the position of what was playing, often this same title.
    lfx.pendingResume?.let { (item, position) -> Dialog(onDismissRequest = { lfx.pendingResume = null }) { Column(Modifier.background(PhoneBg, RoundedCornerShape(18.dp)).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { PhoneText("Continue watching?", 22, bold = true); PhoneText(item.label, 14, PhoneMuted, modifier = Modifier.padding(vertical = 16.dp)); PhoneButton("Resume from ${position / 60000} min", selected = true, modifier = Modifier.fillMaxWidth()) { lfx.playVod(item, position) }; PhoneButton("Start over", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { lfx.playVod(item, 0L); lfx.watch.startOver(item) } } } }
    PhoneProgrammeDialog(lfx)
    // The PIN state is remembered inside the dialog content, so it starts empty each time the
    // dialog opens. Input keeps digits only, at most 8: "12a3" becomes "123". On a correct PIN,
    // pinAction is cleared before action() runs, so an action that sets a new pinAction is not
    // overwritten. A wrong PIN keeps the dialog open and only changes pinNotice.
    lfx.pinAction?.let { action -> Dialog(onDismissRequest = { lfx.pinAction = null }) { val pin = remember { mutableStateOf("") }; Column(Modifier.background(PhoneBg, RoundedCornerShape(18.dp)).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { PhoneText(lfx.pinNotice, 18); PhoneInput(pin.value, "Parental PIN", true) { value -> pin.value = value.filter(Char::isDigit).take(8) }; PhoneButton("Unlock", modifier = Modifier.fillMaxWidth()) { if (lfx.parent.check(pin.value)) { lfx.adultUnlocked = true; lfx.pinAction = null; action() } else lfx.pinNotice = "Incorrect PIN. Please try again." } } } }
}


// Main library screen of the phone layout: the header, the search field, group chips,
// and the grid or list of titles and channels.
@Composable
private fun PhoneLibrary(lfx: PhoneLfx) {
    // favVersion is read here and used as a key for the channel filter below. Any change to
    // favourites therefore rebuilds that list even when entries compares equal.
    val favVersion = lfx.favVersion
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            PhoneText(
                when (lfx.page) { "series" -> "Series"; "movie" -> "Movies"; "favourites" -> "Favourites"; else -> "Live TV" },
                27,
                bold = true
            )
            Spacer(Modifier.weight(1f))
            // The playlist chooser appears only once a profile exists. A missing current profile
            // is labelled "Playlists".
            if (lfx.profiles.isNotEmpty()) {
                PhoneButton(lfx.profile?.name ?: "Playlists", false, Modifier.widthIn(max = 180.dp)) { lfx.choosePlaylist = true }
            }
        }
        Spacer(Modifier.height(15.dp))
        // With no profiles, only the first-run prompt is drawn, and the return skips search, chips
        // and lists.
        if (lfx.profiles.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(vertical = 25.dp)) {
                // First-run prompt to add a playlist.
                PhoneText("Your media. Your way.", 23, bold = true)
                PhoneText("Add your own Xtream Codes or M3U playlist to start watching. LFX does not supply channels or subscriptions.", 15, PhoneMuted, modifier = Modifier.padding(vertical = 18.dp))
                PhoneButton("Add your playlist", true, Modifier.fillMaxWidth()) { lfx.openPlaylistEditor() }
            }
            return
        }
        PhoneInput(lfx.query, "Search ${if (lfx.page == "favourites") "favourites" else "titles or channels"}") { lfx.query = it }
        // Favourites span several playlists, so group chips are not offered there. "All" is
        // represented by a blank group.
        if (lfx.page != "favourites") {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PhoneButton("All", lfx.group.isBlank()) { lfx.group = "" }
                // Chips are limited to groups enabled for this profile and page. A missing profile
                // is checked under a blank id.
                lfx.groups.filter { lfx.visibility.enabled(lfx.profile?.id.orEmpty(), lfx.page, it.id) }.forEach {
                    PhoneButton(it.name, lfx.group == it.id) { lfx.group = it.id }
                }
            }
        }
        if (lfx.busy) PhoneText("Loading your library…", 13, PhoneMuted, modifier = Modifier.padding(vertical = 10.dp))
        if (lfx.page == "movie" || lfx.page == "series") {
            // The filtered, sorted title list is recomputed only when one of these keys changes. A
            // title must match the chosen group (or none is chosen), contain the query ignoring
            // case, and belong to an enabled category. arrange then orders the result by the
            // chosen sort.
            val titles = remember(lfx.titles, lfx.query, lfx.group, lfx.librarySort, lfx.page) {
                val visibility = lfx.visibility
                val profileId = lfx.profile?.id.orEmpty()
                lfx.librarySort.arrange(lfx.titles.filter { (lfx.group.isBlank() || it.categoryId == lfx.group) && it.name.contains(lfx.query, true) && visibility.enabled(profileId, lfx.page, it.categoryId) })
            }
            // Local to this screen, so the sort dialog closes whenever the library leaves the
            // composition.
            var showSort by remember { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                PhoneText("${titles.size} titles", 12, PhoneMuted)
                PhoneButton("Sort · ${lfx.librarySort.label}") { showSort = true }
            }
            if (showSort) Dialog(onDismissRequest = { showSort = false }) {
                Column(Modifier.fillMaxWidth().background(PhoneBg, RoundedCornerShape(18.dp)).padding(20.dp).verticalScroll(rememberScrollState())) {
                    PhoneText("Sort ${if (lfx.page == "series") "Series" else "Movies"}", 22, bold = true)
                    // One button for each MovieSort value, with the current sort selected.
                    // Choosing one applies it through chooseLibrarySort and closes the dialog.
                    MovieSort.entries.forEach {
                        PhoneButton(it.label, lfx.librarySort == it, Modifier.fillMaxWidth().padding(top = 10.dp)) { lfx.chooseLibrarySort(it); showSort = false }
                    }
                    PhoneButton("Cancel", false, Modifier.fillMaxWidth().padding(top = 10.dp)) { showSort = false }
                }
            }
            // Columns are at least 115dp wide with 10dp between them. On a 360dp screen the 18dp
            // side padding leaves 324dp, and (324 + 10) / (115 + 10) gives 2 columns.
            LazyVerticalGrid(GridCells.Adaptive(115.dp), Modifier.fillMaxSize().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // kind is prefixed to id so a movie and a series sharing an id still get distinct
                // keys.
                items(titles.size, key = { titles[it].kind + titles[it].id }) { PhoneLibraryGridItem(titles, lfx)(this, it) }
            }
        } else if (lfx.page == "live") {
            PhonePortraitGuide(lfx)
        } else {
            // A favourite is dropped if its playlist profile no longer exists. If it has no stored
            // channel, it is looked up in the loaded channels, but only when it belongs to the
            // selected profile. Otherwise it is dropped as well.
            val entries = if (lfx.page == "favourites") lfx.favorites.entries().mapNotNull { fav ->
                val profile = lfx.profiles.firstOrNull { it.id == fav.playlistId } ?: return@mapNotNull null
                val channel = fav.channel ?: lfx.channels.firstOrNull { it.id == fav.channelId && profile.id == lfx.profile?.id } ?: return@mapNotNull null
                profile to channel
            } else {
                val visibility = lfx.visibility
                val profileId = lfx.profile?.id.orEmpty()
                // Live channels pass the group and "live" visibility filters and are paired with
                // the selected profile. With no selected profile, mapNotNull yields an empty list.
                lfx.channels.filter { (lfx.group.isBlank() || it.categoryId == lfx.group) && visibility.enabled(profileId, "live", it.categoryId) }.mapNotNull { channel -> lfx.profile?.let { it to channel } }
            }
            // Title matching ignores case, and a blank query keeps every entry, since every string
            // contains "".
            val channels = remember(entries, lfx.query, favVersion) {
                entries.filter { (_, channel) -> channel.title.contains(lfx.query, true) }
            }
            // The empty-state text waits until loading ends, so it does not flash while the
            // library is still loading.
            if (channels.isEmpty() && !lfx.busy) PhoneText(if (lfx.page == "favourites") "Your shared favourites will appear here. Tap ☆ beside a channel to add one." else "No channels in this view. Try another category or playlist.", 14, PhoneMuted, modifier = Modifier.padding(vertical = 24.dp))
            // The key joins profile id and channel id, so the same channel from two playlists gets
            // two distinct rows.
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(channels.size, key = { channels[it].first.id + ":" + channels[it].second.id }) { PhoneLibraryItem(channels, lfx)(this, it) } }
        }
    }
}


/**
 * Player screen. In fullscreen the video box nearly fills the screen height; otherwise it is a
 * 16:9 box followed by the title, playlist name, actions and programme list, all in one vertical
 * scroll.
 */
@Composable
private fun PhonePlayback(lfx: PhoneLfx, fullscreen: Boolean) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(
            Modifier
                .fillMaxWidth()
                .then(
                    if (fullscreen) {
                        // Fullscreen height is the screen height minus 24dp. An 800dp-tall screen
                        // gives a 776dp video box.
                        Modifier.height((LocalConfiguration.current.screenHeightDp - 24).dp)
                    } else {
                        Modifier.aspectRatio(16f / 9f)
                    }
                )
                .background(Color.Black)
        ) {
            // The factory runs once for each time the view enters the composition, attaching the
            // shared player and enabling its controls and subtitle button. keepScreenOn keeps the
            // display awake while the view is shown.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        player = lfx.player
                        useController = true
                        setShowSubtitleButton(true)
                        controllerAutoShow = true
                        keepScreenOn = true
                    }
                },
                modifier = Modifier.fillMaxSize(),
                // Detach the shared player when the view leaves the composition
                onRelease = { it.player = null },
            )
            // The header is hidden in fullscreen, so this overlay is the only on-screen way back.
            // It calls back(), the same call the system back handler makes.
            if (fullscreen) {
                PhoneButton(
                    "\u2039 Back",
                    modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
                ) { lfx.back() }
            }
        }
        if (!fullscreen) {
            Column(Modifier.padding(20.dp)) {
                PhoneText(lfx.playingTitle, 22, bold = true)
                PhoneText(
                    lfx.playingProfile?.name ?: "",
                    12,
                    PhoneMuted,
                    modifier = Modifier.padding(vertical = 9.dp),
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    PhoneButton("Full screen") { lfx.openFullscreen() }
                    // Channel actions appear only while a live channel plays. The favourite toggle
                    // appears only with Premium, and its star shows whether this profile and
                    // channel pair is already saved.
                    lfx.playingChannel?.let { channel ->
                        if (lfx.policy.premium) {
                            PhoneButton(
                                if (lfx.favorites.contains(lfx.playingProfile!!.id, channel.id)) {
                                    "\u2605 Favourite"
                                } else {
                                    "\u2606 Favourite"
                                }
                            ) { lfx.favourite(channel, lfx.playingProfile!!) }
                        }
                        PhoneButton("Next channel") { lfx.nextChannel() }
                    }
                }
                if (lfx.programmes.isNotEmpty()) {
                    Spacer(Modifier.height(25.dp))
                    PhoneText("Programme guide", 19, bold = true)
                    // startEpoch is in seconds and is multiplied by 1000 for Date's milliseconds,
                    // so 3600 becomes 3,600,000 ms. The time is formatted as a short time in the
                    // device's locale and time zone.
                    for (programme in lfx.programmes) {
                        Column(Modifier.padding(vertical = 10.dp)) {
                            PhoneText(programme.name, 14, bold = true)
                            PhoneText(
                                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(programme.startEpoch * 1000)),
                                11,
                                PhoneMuted,
                            )
                        }
                    }
                }
            }
        }
    }
}


// Premium section: the offer text, the feature list, the purchase and restore buttons
// and, while Premium is not active, the activation block.
@Composable
private fun PhonePremium(lfx: PhoneLfx) {
    // Reading accountVersion makes this screen recompose whenever that counter is bumped after an
    // account change.
    lfx.accountVersion
    // Asks the account server whether Google Play purchases are open; only a signed-in account can.
    LaunchedEffect(lfx.account.signedIn) { if (lfx.account.signedIn) lfx.billing.refreshStatus() }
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

        // Signed-in users go to the account page. Others start the email sign-in.
        PhoneButton(if (lfx.account.signedIn) "Your LFX account" else "Sign in with email", true, Modifier.fillMaxWidth(), {
            if (lfx.account.signedIn) lfx.navigate("account") else lfx.signIn()
        })
        // The buy button appears only when billing reports canBuy. A missing price leaves the
        // label ending in "· ".
        if (lfx.billing.canBuy) {
            PhoneButton("Buy Premium · ${lfx.billing.price ?: ""}", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
                lfx.billing.buy()
            }
        }
        // While billing is busy, the refresh button is replaced by a wait message, so a second
        // restore cannot be started. Without a configured billing setup, refresh only shows a
        // sign-in hint.
        if (lfx.billing.busy) PhoneText("Please wait…", 14, PhoneMuted)
        else PhoneButton("Refresh Premium access", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
            if (lfx.billing.configured) lfx.billing.restore() else lfx.message = "Sign in to your LFX account first."
        }
        // Code activation is offered only while billing reports Premium as inactive.
        if (!lfx.billing.active) PhoneActivation(lfx)
    }
}

// Activation screen of the phone app: the code entry field, the activate and cancel buttons,
// and the status messages.
@Composable
private fun PhoneActivation(lfx: PhoneLfx) {
    // entering switches between the single "Enter activation code" button and the full entry form.
    // It resets to false when this composable leaves the composition.
    var entering by remember { mutableStateOf(false) }
    // code, busy and error are held as MutableState objects, not only as delegates, so the same
    // objects can be passed to activatePhone. It updates them from the coroutine, and the form
    // reflects the result.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    if (!entering) {
        PhoneButton("Enter activation code", modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { entering = true }
    } else {
        PhoneText("Activate this device", 20, bold = true, modifier = Modifier.padding(top = 18.dp))
        PhoneText("Enter the code given to you by LFX or your reseller. One code activates one device.", 13, PhoneMuted)
        // Edits are ignored while activation runs. Input is uppercased and keeps letters, digits
        // and '-', at most 32 characters: "lfx-ab12 cd34" becomes "LFX-AB12CD34".
        PhoneInput(code, "LFX activation code") { raw -> if (!busy) code = raw.uppercase().filter { it.isLetterOrDigit() || it == '-' }.take(32) }
        if (busy) PhoneText("Confirming activation…", 14, PhoneMuted)
        else {
            PhoneButton("Activate Premium", true, Modifier.fillMaxWidth()) {
                val normalized = code.trim()
                // The code must be "LFX-" followed by four dash-separated groups of four uppercase
                // letters or digits, 23 characters in all, as in "LFX-AB12-CD34-EF56-GH78".
                // Anything else only sets the error, and no request is made.
                if (!normalized.matches(Regex("LFX-[A-Z0-9]{4}(?:-[A-Z0-9]{4}){3}"))) error = "Enter the complete LFX activation code."
                else {
                    // busy is set before the launch, so the button is replaced at once and a
                    // double tap cannot start a second activation.
                    busy = true
                    error = ""
                    lfx.scope.launch {
                        // activatePhone reports either outcome in error and clears busy.
                        activatePhone(lfx, codeState, errorState, busyState)
                    }
                }
            }
            // Cancel hides the form and clears the error. The typed code stays in state and
            // reappears if the form is reopened.
            PhoneButton("Cancel", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { entering = false; error = "" }
        }
        if (error.isNotBlank()) PhoneText(error, 14, PhoneMuted, modifier = Modifier.padding(vertical = 12.dp))
    }
}



@Composable
private fun PhoneAccount(lfx: PhoneLfx) {
    // Controls the rename dialog drawn after the column.
    var renameDevice by remember { mutableStateOf(false) }
    // Read so the screen recomposes whenever the account changes
    lfx.accountVersion
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), Arrangement.Top, Alignment.Start) {
        PhoneText("Your LFX account", size = 27, bold = true)
        PhoneText(
            if (lfx.account.signedIn) {
                lfx.account.email.ifBlank { "This device is activated" }
            } else {
                "Sign in here with your email. Use the same account on your phone and TV."
            },
            size = 15,
            color = PhoneMuted,
            modifier = Modifier.padding(vertical = 18.dp)
        )
        // Sign-in has two steps. The email is entered until signInCodeSent becomes true, then the
        // emailed code is entered. Every field and button is locked while signInBusy is set.
        if (!lfx.account.signedIn) {
            if (!lfx.signInCodeSent) {
                PhoneInput(
                    value = lfx.signInEmail,
                    label = "Email address",
                    onChange = { if (!lfx.signInBusy) lfx.signInEmail = it }
                )
                if (lfx.signInBusy) {
                    PhoneText("Sending code…", size = 14, color = PhoneMuted)
                } else {
                    PhoneButton(
                        label = "Email me a sign-in code",
                        selected = true,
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
                    onChange = {
                        if (!lfx.signInBusy) lfx.signInCode = it.filter { character -> character in '0'..'9' }.take(6)
                    }
                )
                if (lfx.signInBusy) {
                    PhoneText("Signing in…", size = 14, color = PhoneMuted)
                } else {
                    PhoneButton(
                        label = "Sign in",
                        selected = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { lfx.verifySignInCode() }
                    )
                    PhoneButton(
                        label = "Send a new code",
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        onClick = { lfx.sendSignInCode() }
                    )
                    // Returns to the email step, discarding the typed code and any status message,
                    // so a different address can be entered.
                    PhoneButton(
                        label = "Use a different email",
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
            // Signed-in view. It shows the plan, billing status, registered devices and sync
            // controls.
            PhoneText(if (lfx.policy.premium) "Premium active" else "Free account", size = 16, color = PhoneAccent, bold = true)
            PhoneText(lfx.account.message, size = 13, color = PhoneMuted)
            if (!lfx.policy.premium) {
                PhoneButton(
                    "Explore Premium",
                    selected = true,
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
            // The name comes from the device list entry marked current, falling back to the
            // account's stored device name when there is no device profile or no entry is marked
            // current.
            val deviceName = lfx.account.deviceProfile?.devices?.firstOrNull { it.current }?.name ?: lfx.account.deviceName
            PhoneText("This device: $deviceName", size = 14, color = PhoneMuted, modifier = Modifier.padding(top = 14.dp))
            PhoneButton("Rename this device", modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) { renameDevice = true }
            // Runs refreshPhoneAccount in lfx.scope. The button does not wait for it or show
            // progress.
            PhoneButton("Sync favourites now", modifier = Modifier.fillMaxWidth().padding(top = 18.dp)) { lfx.scope.launch { refreshPhoneAccount(lfx) } }
            PhoneButton(
                if (lfx.account.enabled) "Favourites sync · On" else "Favourites sync · Off",
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
            ) {
                // The counter is bumped after the toggle so every screen that reads accountVersion
                // redraws with the new sync label.
                lfx.account.setEnabled(!lfx.account.enabled)
                lfx.accountVersion++
            }
            PhoneButton("Sign out of this phone", modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                lfx.scope.launch { signOutPhoneAccount(lfx) }
            }
        }
        // Code activation is also offered here, below the account details, while Premium is
        // inactive.
        if (lfx.page == "account" && !lfx.billing.active) PhoneActivation(lfx)

        // Privacy and deletion actions hand off to LfxAccountHelp with the activity and appear
        // whether or not the user is signed in.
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
    // The dialog's dismiss callback clears the flag, which removes it on the next recomposition.
    if (renameDevice) PhoneRenameDevice(lfx) { renameDevice = false }
}

// Small helpers that read and write phone screen state, and wrappers that re-invoke the phone composables.
private fun MutableState<Boolean>.getPhoneAccountFlag(): Boolean = value

/**
 * Writes the flag through value, so composables reading this state recompose.
 */
private fun MutableState<Boolean>.setPhoneAccountFlag(next: Boolean) { value = next }

/**
 * Replaces the held text. Readers of this state recompose with the new value.
 */
private fun MutableState<String>.setPhoneRootText(next: String) { value = next }

/**
 * Same as setActivationCode: both replace the held string.
 */
internal fun MutableState<String>.setActivationValue(next: String) { value = next }

internal fun MutableState<String>.setActivationCode(next: String) { value = next }

@Composable private fun PhoneAccount_R(lfx: PhoneLfx): Unit = PhoneAccount(lfx)

@Composable private fun PhoneActivation_R(lfx: PhoneLfx): Unit = PhoneActivation(lfx)

/**
 * Forwards the label, selection, modifier and click handler to PhoneButton in the same order.
 */
@Composable private fun PhoneButton_R(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit): Unit = PhoneButton(text, selected, modifier, onClick)

@Composable private fun PhoneInput_R(label: String, value: String, secret: Boolean, onValue: (String) -> Unit): Unit = PhoneInput(label, value, secret, onValue)

@Composable private fun PhoneLibrary_R(lfx: PhoneLfx): Unit = PhoneLibrary(lfx)

@Composable private fun PhoneLibraryAlt_R(lfx: PhoneLfx): Unit = PhoneLibrary(lfx)

/**
 * The Boolean is passed on as PhonePlayback's fullscreen flag.
 */
@Composable private fun PhonePlayback_R(lfx: PhoneLfx, background: Boolean): Unit = PhonePlayback(lfx, background)

@Composable private fun PhonePremium_R(lfx: PhoneLfx): Unit = PhonePremium(lfx)

@Composable private fun PhoneRoot_R(lfx: PhoneLfx): Unit = PhoneRoot(lfx)

@Composable private fun PhoneRootAlt_R(lfx: PhoneLfx): Unit = PhoneRoot(lfx)

@Composable private fun PhoneText_R(text: String, size: Int, color: Color, strong: Boolean, modifier: Modifier): Unit = PhoneText(text, size, color, strong, modifier)

/**
 * Never returns, because it rethrows the given Throwable. The generic return type lets a call
 * stand wherever any type is expected.
 */
private fun <T> PhoneActivity_R(thrown: Throwable): T = throw thrown
