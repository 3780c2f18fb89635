package com.melnorel.tv

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.melnorel.tv.TvKit.key
import com.melnorel.tv.TvKit.shows
import com.melnorel.tv.TvKit.views
import com.melnorel.tv.stubs.KeystoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvSettingsTest {
    @Before
    fun hosts() {
        KeystoreStandIn.install()
        LfxAccountApi.baseUrl = TestHosts.account.baseUrl()
    }

    /**
     * Theme is reset before TvKit.finish, while the activity still runs frames;
     * LfxAccountApi.baseUrl is then set back to the build's value so other test classes use it.
     */
    @After
    fun finish() {
        // The theme is Compose state: it is put back while the activity still runs its frames.
        if (LfxTheme.selected != "ocean") { setTheme("ocean"); TvKit.idle(50) }
        TvKit.finish()
        LfxAccountApi.baseUrl = BuildConfig.LFX_LICENSE_URL
    }

    /**
     * Set by browse and by the restart in the theme test; wait reads it, so wait works only after
     * one of them.
     */
    private lateinit var app: MainActivity

    private fun browse() = TvKit.startBrowsing().also { app = it }

    /**
     * A 1x1 bitmap used only as a draw target; drawing makes Compose lay out, and the pixels are
     * thrown away.
     */
    private val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888))

    /**
     * Finds the Compose host views under [v], depth-first.
     */
    private fun composeRoots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits as TvKit.until does, drawing the Compose screens each round (lazy lists fill in as they lay out and draw). */
    private fun wait(done: () -> Boolean) = TvKit.until(advanceMs = 16) {
        // Compose roots on Android are Views, so each one can be drawn onto the scratch canvas.
        TvKit.roots(app).flatMap(::composeRoots).forEach { (it as View).draw(canvas) }
        done()
    }

    /**
     * Calls the theme's private setter by reflection, because the test cannot assign selected
     * directly.
     */
    private fun setTheme(id: String) = LfxTheme::class.java.getDeclaredMethod("setSelected", String::class.java).apply { isAccessible = true }.invoke(LfxTheme, id)

    /**
     * Opens the dashboard and clicks the card tagged "settings-card-" plus the card name, idling
     * after each step.
     */
    private fun settings(activity: MainActivity, card: String) {
        activity.showSettings(); TvKit.idle()
        activity.detailsOverlay.findViewWithTag<View>("settings-card-$card").performClick(); TvKit.idle()
    }

    /** Clicks the panel card, button or text whose label starts with [label]. */
    private fun action(activity: MainActivity, label: String) {
        // The first shown view whose contentDescription starts with [label], or whose text equals
        // it, gets the click; cards are matched by prefix because their descriptions carry a value
        // after the label.
        views(activity.detailsOverlay).first { it.isShown && (it.contentDescription?.startsWith(label) == true || (it as? TextView)?.text?.toString() == label) }.performClick()
        TvKit.idle()
    }

    /**
     * The latest shown dialog, cast to the platform AlertDialog so its buttons can be reached.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Sets the dialog's first text field and presses its positive button; the dialog closes or
     * stays open according to the app's own checks.
     */
    private fun fill(dialog: AlertDialog, text: String) {
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TvKit.idle()
    }

    /** Types into the [index]th Compose text field on screen (dialogs included). */
    private fun type(activity: MainActivity, text: String, index: Int = 0) {
        // Text fields are numbered across the activity first and then its open dialogs, in
        // semantics-tree order.
        val field = TvKit.roots(activity).flatMap(TvKit::nodes).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        TvKit.idle(16)
    }

    /**
     * Reads the page's subtitle, the TextView tagged "feature-subtitle" in the overlay.
     */
    private fun subtitle(activity: MainActivity) = views(activity.detailsOverlay).first { it.tag == "feature-subtitle" }.let { (it as TextView).text.toString() }

    @Test
    fun settingsAreBehindTheGateAndEachCardOpensItsPageWithBackReturningToThatCard() {
        val activity = browse()
        // The rail's Settings button shows the premium gate to a free user.
        views(activity.window.decorView).first { (it as? TextView)?.text == "Settings" }.performClick(); TvKit.idle()
        assertTrue(shows(activity, "Unlock Settings with LFX Premium."))
        key(activity, KeyEvent.KEYCODE_BACK)
        // Behind the gate: the dashboard as the Settings rail button would open it.
        activity.showSettings(); TvKit.idle()
        // The dashboard opens with focus on its first card, playlists, and Right moves to
        // categories.
        assertEquals("settings-card-playlists", activity.window.decorView.findFocus().tag)
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(shows(activity, "Live TV categories"))
        // Back from a page returns focus to the card that opened it; 50 ms lets the focus change
        // settle.
        key(activity, KeyEvent.KEYCODE_BACK); TvKit.idle(50)
        assertEquals("settings-card-categories", activity.window.decorView.findFocus().tag)
        // Each card's page is recognised by a text only that page shows; the loop checks that Back
        // returns to every card.
        mapOf("playlists" to "Update playlist", "appearance" to "PREMIUM THEMES", "parental" to "PARENTAL CONTROLS", "guide" to "External XMLTV",
            "account" to "Sign in with email", "plans" to "Current plan").forEach { (card, text) ->
            activity.detailsOverlay.findViewWithTag<View>("settings-card-$card").performClick(); TvKit.idle()
            assertTrue(card, wait { shows(activity, text) })
            key(activity, KeyEvent.KEYCODE_BACK); TvKit.idle(50)
            assertEquals("settings-card-$card", activity.window.decorView.findFocus().tag)
        }
        // Plans: a demo purchase makes none, the licence check stays in force.
        activity.detailsOverlay.findViewWithTag<View>("settings-card-plans").performClick(); TvKit.idle()
        assertTrue(wait { shows(activity, "Current plan") })
        TvKit.click(activity, "Purchase lifetime")
        // The demo purchase only says that nothing was bought; no premium banner appears.
        assertTrue(wait { shows(activity, "DEMO ONLY: Google Play Billing is not connected. No purchase was made.") })
        assertFalse(shows(activity, "LFX PREMIUM TEST — ACTIVE"))
        TvKit.click(activity, "Create LFX Account")
        assertTrue(wait { shows(activity, "CREATE ACCOUNT • PREVIEW") })
        // The first Back closes the create-account preview, the second the settings overlay, and
        // the activity keeps running.
        key(activity, KeyEvent.KEYCODE_BACK)
        key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, activity.detailsOverlay.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun playlistsSwitchUpdateReorderAndRemoveWithTheirFiles() {
        val activity = browse()
        val demo = activity.activePlaylist!!
        val cabin = TvKit.savePlaylist("Cabin")
        // The vault was written directly, so the activity's list is refreshed before the page
        // reads it.
        activity.profiles = PlaylistVault(activity).read()
        settings(activity, "playlists")
        // Playlists are listed numbered, in vault order, with the active one marked.
        assertEquals("1. Demo  ·  active\n2. Cabin", subtitle(activity))
        // Adding a second playlist from the chooser is gated for a free user.
        action(activity, "＋ Add playlist")
        shadowOf(dialog()).clickOnItem(0); TvKit.idle()
        assertTrue(shows(activity, "Unlock Multiple playlists with LFX Premium."))
        settings(activity, "playlists")
        action(activity, "↻ Update playlist")
        assertTrue(wait { subtitle(activity).contains("✓ Series") })
        val lines = subtitle(activity).lines()
        // The update reports what the provider lists: 8 live channels, 4 movies and 2 series.
        assertEquals(listOf("Demo updated", "✓ Live TV · 8 items", "✓ Movies · 4 items", "✓ Series · 2 items"), lines)
        // Switching to Cabin, in second place, is gated.
        action(activity, "Switch playlist")
        shadowOf(dialog()).clickOnItem(1); TvKit.idle()
        assertTrue(shows(activity, "Unlock Multiple playlists with LFX Premium."))
        // A free user keeps the first playlist: moving Cabin up makes it the one to use.
        settings(activity, "playlists")
        // Move up on entry 1 puts Cabin first, in the vault as well; Demo stays active.
        action(activity, "Move up")
        shadowOf(dialog()).clickOnItem(1); TvKit.idle()
        assertEquals("1. Cabin\n2. Demo  ·  active", subtitle(activity))
        assertEquals(listOf("Cabin", "Demo"), PlaylistVault(activity).read().map { it.name })
        action(activity, "Switch playlist")
        // Cabin is now first, so switching to it is allowed; the overlay closes and its eight
        // channels load.
        shadowOf(dialog()).clickOnItem(0); TvKit.idle()
        assertTrue(wait { activity.activePlaylist == cabin && activity.visibleChannels().size == 8 })
        assertEquals(View.GONE, activity.detailsOverlay.visibility)
        settings(activity, "playlists")
        // Removing Demo, entry 1, after confirming leaves only Cabin, and Demo's cached playlist
        // is deleted in the background, hence the wait.
        action(activity, "Remove playlist")
        shadowOf(dialog()).clickOnItem(1); TvKit.idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TvKit.idle()
        assertEquals(listOf(cabin), PlaylistVault(activity).read())
        assertEquals("1. Cabin  ·  active", subtitle(activity))
        assertTrue(wait { kotlinx.coroutines.runBlocking { LfxPlaylistCache(activity).load(demo.id) } == null })
        // Removing the last playlist returns to the welcome screen.
        action(activity, "Remove playlist")
        shadowOf(dialog()).clickOnItem(0); TvKit.idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TvKit.idle()
        assertTrue(PlaylistVault(activity).read().isEmpty())
        assertTrue(shows(activity, "WELCOME TO LFX"))
    }

    @Test
    fun hiddenCategoriesLeaveTheBrowser() {
        val activity = browse()
        settings(activity, "categories")
        action(activity, "Live TV categories")
        assertTrue(wait { shows(activity, "Adult 18+") })
        assertTrue(wait { shows(activity, "Visible · OK to hide") })
        // Clicking a category row toggles it; Sports is stored hidden under the id "2" for this
        // playlist's live categories.
        TvKit.click(activity, "Sports")
        assertTrue(wait { shows(activity, "Hidden · OK to show") })
        assertEquals(setOf("2"), activity.categoryPreferences.hidden(activity.activePlaylist!!.id, "live"))
        activity.leaveSettings(); TvKit.idle()
        // After leaving settings, Sports is gone from the categories and its channels 104 and 105
        // from the list: 8 − 2 = 6.
        assertFalse("Sports" in activity.categoryItems)
        assertTrue(activity.visibleChannels().none { it.id == 104 || it.id == 105 })
        assertEquals(6, activity.visibleChannels().size)
    }

    @Test
    fun chosenAccentColoursTheBrowserAndSurvivesARestart() {
        val activity = browse()
        settings(activity, "appearance")
        assertTrue(wait { shows(activity, "○ Amber Gold") })
        TvKit.click(activity, "Amber Gold")
        assertTrue(wait { shows(activity, "✓ Amber Gold") })
        // The accent the activity uses is the chosen option's colour as an ARGB int.
        val amber = LfxTheme.options.first { it.id == "amber" }.accent.toArgb()
        assertEquals(amber, activity.accent)
        // The in-memory theme is reset to ocean before the new activity starts, so amber there
        // must come from what was saved.
        TvKit.finish()
        setTheme("ocean")
        val again = TvKit.start().get().also { app = it }
        assertEquals(amber, again.accent)
    }

    @Test
    fun parentalPinIsAskedTwiceThenGuardsTheAdultCategoryAndBlocksAfterFiveWrongTries() {
        val activity = browse()
        settings(activity, "parental")
        assertTrue(wait { shows(activity, "Parental lock: OFF") })
        // Two different PINs in the two fields must be refused, and no PIN is stored.
        type(activity, "1234", 0); type(activity, "4321", 1)
        TvKit.click(activity, "Save PIN and enable protection")
        assertTrue(wait { shows(activity, "PINs must match and be 4–8 digits") })
        assertFalse(LfxParent(activity).hasPin)
        // Retyping the second field to match saves the PIN and turns the lock on.
        type(activity, "1234", 1)
        TvKit.click(activity, "Save PIN and enable protection")
        assertTrue(wait { shows(activity, "Parental lock: ON") })
        activity.leaveSettings(); TvKit.idle()
        // The adult category asks for the PIN before listing its channel.
        activity.chooseCategory(activity.categoryItems.indexOf("Adult 18+")); TvKit.idle()
        assertTrue(shows(activity, "Enter your PIN using the number pad."))
        // Each digit is sent as KEYCODE_0 plus the digit, and ENTER submits the PIN.
        fun enter(pin: String) { pin.forEach { key(activity, KeyEvent.KEYCODE_0 + (it - '0')) }; key(activity, KeyEvent.KEYCODE_ENTER) }
        // Four wrong PINs each say Incorrect; the fifth starts a 30 s block.
        repeat(4) { enter("0000"); assertTrue(shows(activity, "Incorrect PIN")) }
        enter("0000")
        assertTrue(shows(activity, "Too many wrong PINs. Try again in 30 s."))
        // While blocked, even the correct PIN is refused and channel 108 stays hidden.
        enter("1234")
        assertTrue(shows(activity, "Too many wrong PINs."))
        assertNotEquals(listOf(108), activity.visibleChannels().map { it.id })
        // The 25–30 s range allows for the time the test itself has taken since the block began.
        assertTrue(LfxParent(activity).retryAfterSeconds in 25L..30L)
        // Thirty seconds on: the block's end is moved into the past, as the clock would.
        activity.getSharedPreferences("lfx_parental", 0).edit().putLong("blocked_until", System.currentTimeMillis() - 1).commit()
        // Once the block has expired, the correct PIN opens the category with channel 108 alone.
        enter("1234")
        assertEquals(listOf(108), activity.visibleChannels().map { it.id })
        assertTrue(shows(activity, "Live TV · Adult 18+"))
    }

    @Test
    fun guideTakesAnExternalXmltvAddressAManualMappingAndShowsItsHealth() {
        val activity = browse()
        // All eight channels' listings have been fetched before guide health is counted.
        assertTrue(wait { activity.epgLoaded.size == 8 })
        val id = activity.activePlaylist!!.id
        settings(activity, "guide")
        action(activity, "Guide health")
        // One of the eight channels has no provider listings and no XMLTV id, and health says so.
        assertTrue(wait { shows(activity, "7 of 8 channels have current listings") })
        assertTrue(shows(activity, "No listings from provider · No XMLTV ID · OK to retry"))
        key(activity, KeyEvent.KEYCODE_BACK)
        activity.detailsOverlay.findViewWithTag<View>("settings-card-guide").performClick(); TvKit.idle()
        action(activity, "External XMLTV")
        // An ftp address is refused; the error is set on the field and the dialog stays open.
        fill(dialog(), "ftp://127.0.0.1/guide.xml")
        assertEquals("Enter a valid http:// or https:// XMLTV URL", views(dialog().window!!.decorView).filterIsInstance<EditText>().first().error)
        val url = TestHosts.provider.baseUrl() + "/xmltv.php?username=demo&password=demo123"
        fill(dialog(), url)
        assertTrue(wait { subtitle(activity).contains("channels listed") })
        // The provider's XMLTV lists 7 channels and fills in none, and the address is stored for
        // this playlist.
        assertTrue(subtitle(activity), subtitle(activity).contains("7 channels listed, 0 filled in"))
        assertEquals(url, ExternalEpgStore(activity).get(id))
        action(activity, "Manual guide mapping")
        assertTrue(wait { shows(activity, "Local Weather") })
        // Local Weather (103) is given Melnorel News 24's (101) listings; the mapping is stored
        // and both share the same guide entry.
        TvKit.click(activity, "Local Weather")
        assertTrue(wait { shows(activity, "Use this channel's existing programme listings") })
        TvKit.click(activity, "Melnorel News 24")
        assertEquals(mapOf(103 to 101), ManualEpgMappingStore(activity).get(id))
        assertEquals(activity.epgLoaded[101], activity.epgLoaded[103])
        assertTrue(wait { shows(activity, "Mapped to Melnorel News 24") })
        key(activity, KeyEvent.KEYCODE_BACK)
        activity.detailsOverlay.findViewWithTag<View>("settings-card-guide").performClick(); TvKit.idle()
        action(activity, "Guide health")
        // With the mapping in place, all 8 channels have current listings.
        assertTrue(wait { shows(activity, "8 of 8 channels have current listings") })
    }

    @Test
    fun accountSignsInRenamesTheDeviceRefusesAnActivationCodeAndSignsOut() {
        val activity = browse()
        val email = "tv${System.nanoTime()}@mail.test"
        settings(activity, "account")
        assertTrue(shows(activity, "Sign in with your email on the LFX phone app"))
        action(activity, "Sign in with email")
        val first = dialog()
        fill(first, email)
        assertTrue(wait { dialog() !== first })
        fill(dialog(), TestHosts.account.lastCode(email))
        assertTrue(wait { shows(activity, "Signed in as $email") })
        action(activity, "Rename device")
        fill(dialog(), "Den TV")
        assertTrue(wait { views(activity.detailsOverlay).any { it.contentDescription == "Rename device · Den TV" } })
        assertEquals("Den TV", TestHosts.account.devices(email).single()["name"])
        action(activity, "Activation code")
        views(activity.detailsOverlay).filterIsInstance<EditText>().single().setText("LFX-AAAA-BBBB-CCCC-DDDD")
        action(activity, "Activate")
        assertTrue(wait { shows(activity, "Activation codes are not accepted by this server") })
        assertFalse(activity.access.premium)
        action(activity, "Back")
        action(activity, "Sign out")
        assertTrue(wait { shows(activity, "Sign in with email") })
        assertFalse(activity.accountSync.signedIn)
    }

    @Test
    fun premiumCardOpensTheOfferWithItsGalleryWhileAccessStaysFree() {
        val activity = browse()
        settings(activity, "premium")
        assertTrue(wait { shows(activity, "More ways to watch. One lifetime plan.") && shows(activity, "Get Premium") && shows(activity, "Restore purchase") })
        // The offer page opens but access is unchanged.
        assertFalse(activity.access.premium)
    }

    @Test
    fun programmeSearchListsMatchesWithChannelAndTimeAndPlaysTheChosenChannel() {
        val activity = browse()
        assertTrue(wait { activity.epgLoaded.size == 8 })
        views(activity.window.decorView).first { (it as? TextView)?.text == "Search" }.performClick(); TvKit.idle()
        assertTrue(wait { shows(activity, "SEARCH CHANNELS & PROGRAMMES") })
        type(activity, "Real Madrid")
        assertTrue(wait { shows(activity, "Real Madrid  •  ") })
        // A match that is not airing now shows its channel and time, not LIVE.
        val later = TvKit.texts(activity).single { it.startsWith("La Liga: Barcelona vs Real Madrid  •  Sports One Football  •  ") }
        assertFalse(later.endsWith("LIVE"))
        type(activity, "Briefing")
        // A programme airing now ends with LIVE, and clicking it plays its channel, 101.
        assertTrue(wait { shows(activity, "Morning Briefing  •  Melnorel News 24  •  LIVE") })
        TvKit.click(activity, "Morning Briefing")
        assertTrue(wait { TvKit.streamRequested(101) })
    }

    @Test
    fun guideAddressAndMappingRules() {
        // Surrounding spaces are trimmed from a valid address.
        assertEquals("https://epg.example/guide.xml", ExternalEpgRules.validUrl("  https://epg.example/guide.xml "))
        // Refused: a non-http scheme, a user and password in the address, a fragment, a space in
        // the host, and an address with no host.
        listOf("ftp://epg.example/g.xml", "http://user:pw@epg.example/g", "https://epg.example/g#top", "http://epg example/g", "http://").forEach {
            assertTrue(it, runCatching { ExternalEpgRules.validUrl(it) }.isFailure)
        }
        val now = 1_000L
        // One programme that ends at [end] and starts 100 before it.
        fun show(name: String, end: Long) = listOf(TvProgramme(name, end - 100, end))
        // With now = 1000: channel 1 is current (ends 2000), 2 has ended (900), 3 has nothing and
        // 4 is current (ends 3000).
        val guide = mapOf(1 to show("live", 2_000), 2 to show("old", 900), 3 to emptyList(), 4 to show("donor", 3_000))
        // Channel 1 keeps its own current listings, channel 2, whose only programme ended at 900,
        // takes the new one, and nothing comes back for 5.
        assertEquals(mapOf(2 to show("x", 1_500)), ExternalEpgRules.addOnlyMissing(guide, mapOf(1 to show("x", 1_500), 2 to show("x", 1_500), 5 to show("x", 900)), now))
        val known = setOf(1, 2, 3, 4)
        // With the third argument false: 3, which is empty, takes 4's listings; 1 keeps its own
        // current ones; 2 mapped to itself keeps its old one; 9, which is not a known channel, is
        // left out; and 4 keeps its own.
        val mapped = ManualEpgRules.apply(guide, mapOf(3 to 4, 1 to 4, 2 to 2, 9 to 4, 4 to 2), false, known, now)
        assertEquals(show("donor", 3_000), mapped[3])
        assertEquals(show("live", 2_000), mapped[1])
        assertEquals(show("old", 900), mapped[2])
        assertEquals(show("donor", 3_000), mapped[4])
        assertFalse(9 in mapped)
        // With the third argument true, channel 1 takes 4's listings even though its own are
        // current.
        assertEquals(show("donor", 3_000), ManualEpgRules.apply(guide, mapOf(1 to 4), true, known, now)[1])
    }

    @Test
    fun playlistOrderRules() {
        val (a, b, c) = listOf("alpha", "Bravo", "charlie").map { SavedPlaylist(it, it, TestHosts.login()) }
        // The number is the target index, clamped: 5 puts alpha last and −1 puts charlie first,
        // and an unknown id leaves the order unchanged.
        assertEquals(listOf(b, c, a), LfxPlaylistOrder.move(listOf(a, b, c), "alpha", 5))
        assertEquals(listOf(c, a, b), LfxPlaylistOrder.move(listOf(a, b, c), "charlie", -1))
        assertEquals(listOf(a, b, c), LfxPlaylistOrder.move(listOf(a, b, c), "zulu", 0))
        // Names sort ignoring case, so Bravo falls between alpha and charlie, and descending
        // reverses that order.
        assertEquals(listOf(a, b, c), LfxPlaylistOrder.byName(listOf(c, a, b)))
        assertEquals(listOf(c, b, a), LfxPlaylistOrder.byName(listOf(a, c, b), descending = true))
    }
}
