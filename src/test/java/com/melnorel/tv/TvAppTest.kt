package com.melnorel.tv

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.view.ViewGroup
import com.melnorel.tv.TvKit.click
import com.melnorel.tv.TvKit.focusedText
import com.melnorel.tv.TvKit.key
import com.melnorel.tv.TvKit.shows
import com.melnorel.tv.TvKit.streamRequested
import com.melnorel.tv.TvKit.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Landscape 960x540dp with the television UI mode, so resources and layouts resolve as they would
 * on a TV.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvAppTest {
    /**
     * Runs after every test, including failing ones: it destroys the activity and idles the looper
     * so frames left pending cannot stall the next test's screens.
     */
    @After
    fun finish() = TvKit.finish()

    /**
     * Collects the dialog's EditTexts depth-first, each parent before its children, so callers can
     * destructure them by position; the welcome form's order is name, server, user, password.
     */
    private fun fields(dialog: android.app.AlertDialog): List<EditText> {
        // Recursion returns the view itself and then every descendant, in child-index order.
        fun walk(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return walk(dialog.window!!.decorView).filterIsInstance<EditText>()
    }

    /**
     * Clicks the welcome button, picks entry [choice] from the chooser list (the tests use 0 for
     * Xtream and 1 for an M3U link) and idles so the follow-up form is shown; the dialog returned
     * is that form, not the chooser.
     */
    private fun addFromWelcome(activity: MainActivity, choice: Int): android.app.AlertDialog {
        activity.window.decorView.findViewWithText("Add my playlist  +").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
        TvKit.idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches text that contains [text], ignoring case; first() throws when
     * nothing matches, which fails the test at that point.
     */
    private fun View.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }

    @Test
    fun welcomeAddsAnXtreamPlaylistAfterCheckingItAndOpensTheBrowser() {
        val activity = TvKit.start().get()
        assertTrue(shows(activity, "WELCOME TO LFX"))
        val dialog = addFromWelcome(activity, 0)
        val (name, server, user, password) = fields(dialog)
        // Submitting the empty form must be refused with the server-address message before any
        // network call is made.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until { shows(activity, "Enter a server address beginning with https:// or http://") })
        server.setText(TestHosts.provider.baseUrl()); user.setText("demo"); password.setText("wrong")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button comes back enabled once the check has finished, and that is the
        // signal that the failed attempt is complete.
        assertTrue(until { dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled })
        // A login that failed must leave nothing stored.
        assertTrue(PlaylistVault(activity).read().isEmpty())
        name.setText("Home"); password.setText("demo123")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The first channel's name appears only once the playlist has been saved and its channels
        // loaded.
        assertTrue(until { shows(activity, "Melnorel News 24") })
        assertEquals(listOf("Home"), PlaylistVault(activity).read().map { it.name })
        assertFalse(dialog.isShowing)
        assertTrue(shows(activity, "Live TV"))
    }

    @Test
    fun browserListsCategoriesAndLiveRowsWithTheGuideAndMovesBetweenZonesWithTheDpad() {
        val activity = TvKit.startBrowsing()
        // The rail's sections and the category list both come from the same screen text, so one
        // containsAll covers both zones.
        assertTrue(TvKit.texts(activity).containsAll(listOf("TV Guide", "All channels", "News", "Sports", "Kids", "Live TV", "Movies", "Favorites", "Search")))
        // Guide rows label the current and next programme with these prefixes, each followed by
        // two spaces.
        assertTrue(until { shows(activity, "Now  ") && shows(activity, "Morning Briefing") && shows(activity, "Next  ") })
        // Puts key focus on the first channel row; idling lets the focus change settle before it
        // is read.
        activity.focusGuide(); TvKit.idle()
        assertTrue(focusedText(activity)!!.contains("Melnorel News 24"))
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focusedText(activity)!!.contains("City Talk TV"))
        assertTrue(shows(activity, "Breakfast Show"))
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("All channels", focusedText(activity))
        // From "All channels", two Downs pass News and land on Sports.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN); key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Sports", focusedText(activity))
        // OK on a category filters the list to that category's channels (104 and 105 here) and
        // moves focus to the first of them.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(104, 105), activity.visibleChannels().map { it.id })
        assertTrue(focusedText(activity)!!.contains("Sports One Football"))
        // The first Left goes from the channel rows to the categories, the second from the
        // categories to the rail.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT); key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Live TV", focusedText(activity))
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Sports", focusedText(activity))
    }

    @Test
    fun anotherPlaylistIsBehindThePlaylistsGateAndSwitchingLoadsItsChannels() {
        val activity = TvKit.startBrowsing()
        val second = TvKit.savePlaylist("Cabin")
        // savePlaylist writes the vault directly, so the activity's in-memory list is refreshed by
        // hand before the picker reads it.
        activity.profiles = PlaylistVault(activity).read()
        activity.window.decorView.findViewWithText("▾ Demo").performClick()
        // Entry 1 is the second playlist; a free user is stopped at the premium gate.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        TvKit.idle()
        assertTrue(shows(activity, "Unlock Multiple playlists with LFX Premium."))
        // Calling switchPlaylist directly skips the gate, which shows that switching itself
        // reloads channels and the picker's label.
        activity.switchPlaylist(second, 0)
        assertTrue(until { activity.visibleChannels().size == 8 && shows(activity, "▾ Cabin") })
        assertEquals(second, activity.activePlaylist)
    }

    @Test
    fun rowKindsFollowTheSection() {
        val activity = TvKit.startBrowsing()
        val adapter = RowAdapter(false, activity)
        // View-type codes depend on the activity's section and posterMode, and on the adapter's
        // own flag: the default section gives 2, section 4 gives 3 and section 1 gives 0.
        assertEquals(2, adapter.getItemViewType(0))
        activity.section = 4
        assertEquals(3, adapter.getItemViewType(0))
        activity.section = 1
        assertEquals(0, adapter.getItemViewType(0))
        activity.posterMode = true
        activity.visibleVod = listOf(VodTitle(201, "Film", "1", "", kind = "movie"))
        // With posterMode on and one VOD title, rows become type 1 and the count follows
        // visibleVod.
        assertEquals(1, adapter.getItemViewType(0))
        assertEquals(1, adapter.itemCount)
        // An adapter built with true gives type 0 regardless of the activity's state.
        assertEquals(0, RowAdapter(true, activity).getItemViewType(0))
    }

    @Test
    fun welcomeAddsAnM3uLinkWhoseChannelsPlayFromTheirOwnLinks() {
        val before = TestHosts.provider.requests().size
        val activity = TvKit.start().get()
        val dialog = addFromWelcome(activity, 1)
        fields(dialog)[1].setText(TestHosts.provider.baseUrl() + "/playlist.m3u")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until { shows(activity, "Kids Cartoons") })
        // The saved credentials carry the m3u flag, so the playlist is stored as a link, not as an
        // Xtream login.
        assertTrue(PlaylistVault(activity).read().single().credentials.m3u)
        activity.focusGuide()
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // The channel plays from the stream URL named in the M3U file; 30 seconds allows for the
        // player's own connection start-up.
        assertTrue(until(30) { TestHosts.provider.requests().drop(before).any { "/live/demo/demo123/101." in it } })
    }
}
