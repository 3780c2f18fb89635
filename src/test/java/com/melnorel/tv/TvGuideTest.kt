/*
 * Robolectric tests of the full-screen TV guide, the unified guide, favourites taken from several
 * playlists and pausing playback when the app is stopped. Every test begins in
 * TvKit.startBrowsing, so one playlist with its channels and guide is loaded, and TvKit.finish
 * clears up afterwards. The channel menu opens on a long press of OK, which holdOk produces by
 * sending the key-down on its own and advancing the clock until the menu appears. Streams are
 * checked through TvKit.streamRequested, which looks only at provider requests made since browsing
 * started.
 */
package com.melnorel.tv

import android.view.KeyEvent
import android.view.View
import androidx.media3.ui.PlayerView
import com.melnorel.tv.TvKit.key
import com.melnorel.tv.TvKit.shows
import com.melnorel.tv.TvKit.streamRequested
import com.melnorel.tv.TvKit.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Same TV-shaped configuration as the other screen tests, so focus and layout behave alike across
 * them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvGuideTest {
    @After
    fun finish() = TvKit.finish()

    /**
     * Sends DPAD_CENTER down without its up, advances the clock in 20 ms steps until the long
     * press has opened the channel menu, then releases the key so that a later key is not read as
     * part of the same hold.
     */
    private fun holdOk(activity: MainActivity) {
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN)
        assertTrue(until(seconds = 3, advanceMs = 20) { shows(activity, "Open in external player") })
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
    }

    @Test
    fun timelineShowsChannelsWithProgrammesAndHoldingOkOpensTheChannelMenu() {
        val activity = TvKit.startBrowsing()
        activity.focusCategory()
        // Two Ups from the category focus reach the TV Guide entry at the top of the list.
        key(activity, KeyEvent.KEYCODE_DPAD_UP); key(activity, KeyEvent.KEYCODE_DPAD_UP)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // The clock is advanced while waiting so the guide's timed layout and listings can appear.
        assertTrue(until(advanceMs = 20) { shows(activity, "TV GUIDE") && shows(activity, "Morning Briefing") && shows(activity, "Late Night 18+") })
        holdOk(activity)
        assertTrue(shows(activity, "Add to favourites") && shows(activity, "Play"))
        // Two Downs from the menu's first item reach "Open in external player"; Robolectric has no
        // apps that take the video, so the app reports that none were found.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN); key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(until { shows(activity, "No compatible video players were found") })
        // Closing the message must also close the channel menu behind it.
        ShadowDialog.getLatestDialog().onBackPressed()
        TvKit.idle(20)
        assertFalse(shows(activity, "Open in external player"))
        holdOk(activity)
        // One Down from the first item reaches Play, which starts channel 101 and closes the
        // guide.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(until { streamRequested(101) })
        assertFalse(shows(activity, "TV GUIDE"))
    }

    @Test
    fun unifiedGuideMergesThePlaylistsTheUserMayUse() {
        val activity = TvKit.startBrowsing()
        // Category entry 1 opens the guide that merges all usable playlists.
        activity.chooseCategory(1)
        assertTrue(until(advanceMs = 20) { shows(activity, "ALL PLAYLISTS") && shows(activity, "Kids Cartoons") && shows(activity, "Space Puppies") })
        // Back from the merged guide closes the whole overlay and returns to the browser.
        key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, activity.detailsOverlay.visibility)
    }

    @Test
    fun favoritesAcrossPlaylistsShowTheirGuideAndPlayFromBehindThePremiumGate() {
        val activity = TvKit.startBrowsing()
        // Favorites on the rail is found by its visible text and clicked like a remote's OK.
        activity.window.decorView.let { root -> ArrayList<View>().also { root.findViewsWithText(it, "Favorites", View.FIND_VIEWS_WITH_TEXT) }.first().performClick() }
        TvKit.idle()
        assertTrue(shows(activity, "Unlock Favourites with LFX Premium."))
        // Back removes only the gate and must not finish the activity.
        key(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(shows(activity, "Unlock Favourites with LFX Premium."))
        assertFalse(activity.isFinishing)
        val cabin = TvKit.savePlaylist("Cabin")
        activity.profiles = PlaylistVault(activity).read()
        // One favourite per playlist: channel 104 in Demo and 106 in Cabin, so the favourites list
        // spans both.
        LfxFavoritesStore(activity).toggle(activity.activePlaylist!!.id, activity.channelData.first { it.id == 104 })
        LfxFavoritesStore(activity).toggle(cabin.id, activity.channelData.first { it.id == 106 })
        activity.loadFavorites()
        // Each favourite is labelled with its playlist's name, and each row still shows its
        // programmes.
        assertTrue(until { shows(activity, "★ Sports One Football  ·  Demo") && shows(activity, "★ Kids Cartoons  ·  Cabin") && shows(activity, "Space Puppies") && shows(activity, "Premier League") })
        activity.focusGuide()
        // Down moves to the second favourite, Cabin's 106; its stream URL has the same login path,
        // so streamRequested(106) detects it.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(until { streamRequested(106) })
    }

    @Test
    fun stoppingTheAppPausesPlaybackAndStartingResumesIt() {
        val activity = TvKit.startBrowsing()
        activity.focusGuide()
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(until { streamRequested(101) })
        TvKit.idle(20)
        // Walks the window's views depth-first and takes the first PlayerView that has a player
        // attached, which is the one now playing.
        val player = ArrayList<View>().let { fun walk(v: View) { if (v is PlayerView) it += v; if (v is android.view.ViewGroup) (0 until v.childCount).forEach { i -> walk(v.getChildAt(i)) } }; walk(activity.window.decorView); it.filterIsInstance<PlayerView>().first { p -> p.player != null }.player!! }
        assertTrue(player.playWhenReady)
        // TvKit.stop pauses and stops the activity; playWhenReady going false shows that playback
        // was paused, not only hidden.
        TvKit.stop()
        assertFalse(player.playWhenReady)
        TvKit.restart()
        assertTrue(player.playWhenReady)
    }
}
