/*
 * Drives LfxPhoneActivity's Compose screen under Robolectric through welcome, adding Xtream and
 * M3U playlists, live TV in both orientations, playback, the playlist chooser and manager, the
 * parental PIN and lifecycle pausing. Each test calls start from PhoneScreenTest to save playlists
 * and launch the activity. It then finds nodes by text or content description and polls with
 * waitFor or until, because loading from the provider does not finish at once. Playback is judged
 * from the provider's request log, not from the player. Some tests set phone.page inside
 * onActivity to jump straight to a page.
 */
package com.melnorel.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The phone app's jobs, driven through its Compose screen against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class PhoneAppTest : PhoneScreenTest() {
    /**
     * onNodeWithText needs exactly one matching node, so the click fails if the text is missing or
     * shown twice; substring allows a partial match.
     */
    private fun tap(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performClick()
    /**
     * Text is inserted into whatever the field already holds, which is why the password is cleared
     * before it is typed again.
     */
    private fun type(label: String, value: String) = compose.onNodeWithContentDescription(label).performTextInput(value)
    /**
     * True once any logged path starts with the stream's prefix, for example
     * /live/demo/demo123/101. for id 101; the trailing dot keeps 101 from also matching a path for
     * 1010.
     */
    private fun streamed(id: Int) = provider.requests().any { it.startsWith("/live/demo/demo123/$id.") }
    private fun waitForStream(id: Int) = until("stream $id") { streamed(id) }

    /**
     * Opens the chooser from the welcome button, picks Xtream Codes or M3U playlist, and waits for
     * the form's Add playlist heading before anything is typed.
     */
    private fun openAddPlaylist(kind: String) {
        waitFor("Add my playlist  +")
        tap("Add my playlist  +")
        tap(kind)
        waitFor("Add playlist")
    }

    /**
     * Scrolls the button into view before clicking, since it may sit below the visible part of the
     * form.
     */
    private fun connect() = compose.onNodeWithText("Connect playlist").performScrollTo().performClick()

    @Test
    fun welcomeShowsTheCarouselAndThePlaylistChooser() {
        start()
        waitFor("Your screen.\nYour way to watch.")
        tap("Sports Guide")
        // The carousel slide is confirmed by its image's content description, not by visible text.
        compose.onNodeWithContentDescription("Sports Guide — actual LFX screenshot").assertExists()
        tap("Add my playlist  +")
        waitFor("Connect your playlist")
        assertTrue(shown("Xtream Codes") && shown("M3U playlist"))
        tap("M3U playlist")
        waitFor("M3U playlist URL")
    }

    @Test
    fun addingAnXtreamPlaylistReportsRefusalsThenOpensLiveTv() {
        start()
        openAddPlaylist("Xtream Codes")
        type("Playlist name", "Home")
        // Connecting with only a name must be refused with the server-address message.
        connect()
        waitFor("Enter a server address beginning with https:// or http://")
        type("Server URL", provider.baseUrl())
        type("Provider username", "demo")
        type("Provider password", "wrong")
        connect()
        waitFor("Login rejected by provider")
        // A refused login must leave the vault empty.
        assertTrue(PlaylistVault(context).read().isEmpty())

        // The field still holds "wrong", so it is cleared first or the new password would be
        // appended to it.
        compose.onNodeWithContentDescription("Provider password").performTextClearance()
        type("Provider password", "demo123")
        connect()
        waitFor("Melnorel News 24")
        assertTrue(shown("News") && shown("Kids") && shown("Adult 18+") && shown("Sports One Football"))
        val saved = PlaylistVault(context).read().single()
        assertEquals("Home", saved.name)
        // The saved playlist's id keys the subscription record, and a good login must store an
        // expiry.
        assertNotNull(XtreamSubscriptionStore(context).read(saved.id)?.expiryEpochSeconds)
    }

    @Test
    fun addingAnM3uLinkWithNoNameLoadsItsChannelsAndGroupsUnderANamedPlaylist() {
        start()
        openAddPlaylist("M3U playlist")
        // No name is typed, so the playlist must be saved as Playlist, which also labels the
        // chooser button.
        type("M3U playlist URL", provider.baseUrl() + "/playlist.m3u")
        connect()
        waitFor("Kids Cartoons")
        assertTrue(shown("Kids") && shown("Adult 18+") && shown("Playlist  ⌄"))
        assertTrue(PlaylistVault(context).read().single().let { it.credentials.m3u && it.name == "Playlist" })
        tap("Kids Cartoons")
        // Kids Cartoons is stream 106, and it is still requested under the /live/ path.
        waitForStream(106)
    }

    @Test
    fun aGetPhpLinkIsSavedAsAnXtreamPlaylist() {
        start()
        openAddPlaylist("M3U playlist")
        // A get.php link carrying username and password must be saved as credentials equal to
        // TestHosts.login(), not kept as an M3U link.
        type("M3U playlist URL", provider.baseUrl() + "/get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
        connect()
        waitFor("Melnorel News 24")
        assertEquals(TestHosts.login(), PlaylistVault(context).read().single().credentials)
    }

    @Test
    fun livePortraitHasTabsSearchAndNowNextCards() {
        // Saves one playlist named Demo, so live TV opens straight away instead of the welcome
        // screen.
        start("Demo")
        waitFor("Morning Briefing")
        assertTrue(shown("All channels") && shown("World Report", substring = true))
        tap("Kids")
        waitFor("Space Puppies")
        // The Kids tab must hide channels from other categories.
        assertFalse(shown("Melnorel News 24"))
        tap("All channels")
        // Search runs back on All channels; "basket" matches only Sports Two Basketball.
        type("Search channels", "basket")
        waitFor("Sports Two Basketball")
        assertFalse(shown("Sports One Football") || shown("Kids Cartoons"))
    }

    /**
     * The method's Config replaces the class's portrait qualifiers with a landscape screen of the
     * same size.
     */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    fun liveLandscapeHasCategoryColumnAndGuideGrid() {
        start("Demo")
        waitFor("CATEGORIES")
        compose.onNodeWithContentDescription("Landscape EPG timeline").assertExists()
        waitFor("Morning Briefing")
        category("Kids").performClick()
        waitFor("Kids Cartoons")
        assertFalse(shown("Melnorel News 24"))
        tap("Kids Cartoons")
        waitForStream(106)
        waitFor("‹ Back")
    }

    /**
     * Restricts the match to the category column, so the same name shown elsewhere on screen does
     * not make onNode ambiguous.
     */
    private fun category(name: String): SemanticsNodeInteraction =
        compose.onNode(hasText(name) and hasAnyAncestor(hasContentDescription("Landscape categories")))

    @Test
    fun tappingAChannelPlaysItsStreamAndNextChannelMovesOn() {
        start("Demo")
        waitFor("Melnorel News 24")
        tap("Melnorel News 24")
        waitFor("Next channel")
        assertTrue(shown("Full screen"))
        // Melnorel News 24 is stream 101; Next channel must request 102 and show City Talk TV.
        waitForStream(101)
        tap("Next channel")
        waitForStream(102)
        waitFor("City Talk TV")
    }

    @Test
    fun programmeDetailsDialogShowsTheProgrammeAndWatchesItsChannel() {
        start("Demo")
        waitFor("World Report", substring = true)
        // A substring match is needed because the card's text holds more than the programme title.
        tap("World Report", substring = true)
        waitFor("Watch channel")
        assertTrue(shown("World Report on Melnorel News 24."))
        tap("Watch channel")
        waitForStream(101)
    }

    @Test
    fun playlistChooserListsPlaylistsAndKeepsAddingBehindPremium() {
        start("Demo")
        waitFor("Demo  ⌄")
        tap("Demo  ⌄")
        waitFor("Your playlists")
        tap("Demo")
        // Tapping the current playlist closes the chooser, and until polls until its heading is
        // gone.
        until("chooser closed") { !shown("Your playlists") }
        tap("Demo  ⌄")
        tap("Add playlist")
        // Adding another playlist is gated for a free user and leads to the premium page.
        waitFor("LFX PREMIUM")
    }

    @Test
    fun managePlaylistsMovesToTopAndRemovesAfterConfirming() {
        start("First", "Second")
        scenario!!.onActivity { it.phone.page = "playlists" }
        waitFor("Second")
        // tap needs a single match, so only one Move to top control may be shown; it moves Second
        // above First.
        tap("Move to top")
        until("moved") { PlaylistVault(context).read().map { it.name } == listOf("Second", "First") }
        // Index 1 is the second row's button; after the move that row is First, as the dialog
        // title shows.
        compose.onAllNodesWithText("Remove playlist")[1].performClick()
        waitFor("Remove First?")
        tap("Keep playlist")
        assertEquals(2, PlaylistVault(context).read().size)
        compose.onAllNodesWithText("Remove playlist")[1].performClick()
        tap("Remove from device")
        waitFor("Playlist removed from this device.")
        assertEquals(listOf("Second"), PlaylistVault(context).read().map { it.name })
    }

    @Test
    fun managePlaylistsUpdatesAndKeepsEditingBehindPremium() {
        start("Demo")
        scenario!!.onActivity { it.phone.page = "playlists" }
        waitFor("Update")
        tap("Update")
        waitFor("Melnorel News 24")
        // Update must reload the catalogue and return to the live page.
        assertEquals("live", phone().page)
        scenario!!.onActivity { it.phone.page = "playlists" }
        tap("Edit playlist")
        waitFor("LFX PREMIUM")
    }

    // The PIN dialog's text field keeps Compose from ever reporting idle under Robolectric, so this
    // test reads and drives the dialog's semantics itself, letting the main looper run a bounded time.
    @Test
    fun adultChannelAsksForThePinAndRefusesAWrongOne() {
        // A saved PIN makes the adult channel ask for it; savePin must report success.
        assertTrue(LfxParent(context).savePin("2468"))
        start("Demo")
        waitFor("Adult 18+")
        tap("Adult 18+")
        waitFor("Late Night 18+")
        // With autoAdvance off, Compose only moves on when frames() steps the clock by 300 ms and
        // drains the main looper.
        compose.mainClock.autoAdvance = false
        tap("Late Night 18+")
        val looper = shadowOf(Looper.getMainLooper())
        fun frames() { compose.mainClock.advanceTimeBy(300); looper.idle() }
        // Up to ten rounds, 3000 ms of clock time, until a second window, the dialog, is added.
        repeat(10) { if (windows().size < 2) frames() }
        assertTrue("Enter your parental PIN" in pinDialog().texts())
        // The PIN field is reached as the first node supporting SetText, and a wrong PIN is set
        // through that action.
        pinDialog().nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("1111"))
        frames()
        // Unlock is found as a clickable node whose subtree text includes Unlock, and its click
        // action is invoked directly.
        pinDialog().nodes().first { SemanticsActions.OnClick in it.config && "Unlock" in it.texts() }.config[SemanticsActions.OnClick].action!!()
        repeat(10) { if ("Incorrect PIN. Please try again." !in pinDialog().texts()) frames() }
        assertTrue("Incorrect PIN. Please try again." in pinDialog().texts())
        // Real time passes so that any stream request could reach the provider log before checking
        // that 108 was never asked for.
        Thread.sleep(300)
        assertFalse(streamed(108))
    }

    /**
     * Searches the last window's view tree depth first for the first Compose root and returns its
     * unmerged semantics root; windows() lists dialogs last, so this is the PIN dialog while it is
     * open, and the !! fails if no Compose root is found.
     */
    private fun pinDialog(): SemanticsNode {
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        return root(windows().last())!!.semanticsOwner.unmergedRootSemanticsNode
    }


    @Test
    fun stopPausesAndStartResumesPlayback() {
        start("Demo")
        waitFor("Melnorel News 24")
        tap("Melnorel News 24")
        waitForStream(101)
        assertTrue(phone().player.playWhenReady)
        // CREATED stops the activity, which must clear playWhenReady; RESUMED starts it again,
        // which must set it back.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        assertFalse(phone().player.playWhenReady)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        assertTrue(phone().player.playWhenReady)
    }
}
