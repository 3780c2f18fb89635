package com.melnorel.tv

import android.view.KeyEvent
import android.view.View
import com.melnorel.tv.TvKit.click
import com.melnorel.tv.TvKit.key
import com.melnorel.tv.TvKit.shows
import com.melnorel.tv.TvKit.streamRequested
import com.melnorel.tv.TvKit.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvPlaybackTest {
    @After
    fun finish() = TvKit.finish()

    /**
     * Starts browsing, focuses the guide and presses OK on its first row, then waits until the
     * provider has been asked for stream 101.
     */
    private fun playFirstChannel(): MainActivity {
        val activity = TvKit.startBrowsing()
        activity.focusGuide()
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(until { streamRequested(101) })
        // A visible detailsOverlay is the full-screen player opened over the browser.
        assertEquals(View.VISIBLE, activity.detailsOverlay.visibility)
        // Lets the screen's first frames run, which give it key focus.
        repeat(3) { TvKit.idle(20) }
        return activity
    }

    @Test
    fun okPlaysFullScreenChannelKeysStepAndBackClosesRecentThenTransportThenLeavesKeepingItsBackHandling() {
        val activity = playFirstChannel()
        // Down in full screen tunes to the next channel in the list, 102.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(until { streamRequested(102) })
        // OK opens the transport bar, which names the channel and offers the recent-channels hint
        // and Pause.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(shows(activity, "City Talk TV") && shows(activity, "▼ Recent channels") && shows(activity, "Ⅱ Pause"))
        // Down from the bar opens the recent-channels list, where the channel watched before (101)
        // is listed.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(shows(activity, "RECENT CHANNELS") && shows(activity, "Melnorel News 24"))
        // Each Back closes one layer: first the recent list, then the bar, then the player
        // overlay, and none of them finishes the activity.
        key(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(shows(activity, "RECENT CHANNELS"))
        assertTrue(shows(activity, "▼ Recent channels"))
        key(activity, KeyEvent.KEYCODE_BACK)
        assertFalse(shows(activity, "▼ Recent channels"))
        assertEquals(View.VISIBLE, activity.detailsOverlay.visibility)
        key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, activity.detailsOverlay.visibility)
        assertFalse(activity.isFinishing)
        // With nothing open Back leaves; the app's Back handling stays on for when the user returns.
        key(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun transportOffersDetailsAndExternalPlayersAndSplitScreenStaysPremium() {
        val activity = playFirstChannel()
        // OK opens the transport bar, whose buttons are the Compose nodes clicked below.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        click(activity, "Details")
        assertTrue(until { shows(activity, "PLAYBACK DETAILS") && shows(activity, "Retry Stream") })
        click(activity, "Close")
        assertFalse(shows(activity, "PLAYBACK DETAILS"))
        // No app in Robolectric takes the video, so the no-players message appears; Back on that
        // dialog closes it.
        click(activity, "External player")
        assertTrue(until { shows(activity, "No compatible video players were found") })
        org.robolectric.shadows.ShadowDialog.getLatestDialog().onBackPressed()
        TvKit.idle()
        assertFalse(shows(activity, "No compatible video players were found"))
        // Split screen and recording are gated for a free user, who is told so with a toast
        // instead of a page.
        click(activity, "Split screen")
        assertEquals("Split screen is part of LFX Premium", ShadowToast.getTextOfLatestToast())
        click(activity, "● Record")
        assertEquals("Recordings are part of LFX Premium", ShadowToast.getTextOfLatestToast())
        // Behind the gate: the choices are every visible channel with its stream.
        val choices = runBlocking { activity.splitScreenChoices(activity.profiles, activity) }
        // All eight of the playlist's channels are offered, each with its stream URL built from
        // the login path.
        assertEquals(8, choices.size)
        assertTrue(choices.first { it.channel.id == 104 }.url.endsWith("/live/demo/demo123/104.ts"))
    }

    @Test
    fun aFailingStreamIsRetriedAndTheIndicatorSaysSo() {
        // Every stream request fails from here on; finally switches them back on even if an
        // assertion fails.
        TestHosts.provider.setStreamsEnabled(false)
        try {
            val activity = playFirstChannel()
            // Advancing 400 ms each round lets the retry delays pass on the fake clock while real
            // time is also given to the player.
            assertTrue(until(seconds = 30, advanceMs = 400) { shows(activity, "Playback interrupted · reconnecting if possible") })
            // Three automatic restarts, then it stops and says so.
            key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
            click(activity, "Details")
            // The details page shows the stop state and the attempt count once all three attempts
            // have been used.
            assertTrue(until(seconds = 30, advanceMs = 400) { shows(activity, "Automatic recovery stopped") && shows(activity, "3 / 3") })
            // At least four requests for 101's stream: the first play and three retries.
            assertTrue(TestHosts.provider.requests().count { "/101.ts" in it } >= 4)
        } finally {
            TestHosts.provider.setStreamsEnabled(true)
        }
    }
}
