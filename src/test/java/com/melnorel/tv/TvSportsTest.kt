/*
 * Drives the Sports section end to end in a TV-sized Robolectric activity. The test first empties
 * the cached guide so the hub starts with nothing, then runs the background sports scan and checks
 * the match cards it fills. It then opens the Sports Guide and checks the sport and time filters,
 * how Back undoes those filters one at a time, and that choosing a fixture requests its channel's
 * stream.
 */
package com.melnorel.tv

import android.view.KeyEvent
import com.melnorel.tv.TvKit.click
import com.melnorel.tv.TvKit.key
import com.melnorel.tv.TvKit.shows
import com.melnorel.tv.TvKit.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Sports hub, tried from behind its premium gate: the test opens section 4 as the gate would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvSportsTest {
    @After
    fun finish() = TvKit.finish()

    @Test
    fun theHubScansTheSportsGuideIntoMatchCardsAndTheGuideFiltersWithHistoryAndPlays() {
        val activity = TvKit.startBrowsing()
        val id = activity.activePlaylist!!.id
        // Sets the section directly rather than going through the gate, so the activity believes
        // Sports is open.
        activity.section = 4
        // Swaps the cached snapshot for a copy with an empty epg and clears epgLoaded, so
        // updateSportsResults finds no guide data and the empty guideItems check holds until the
        // scan runs.
        activity.cache.peek(id)!!.let { activity.cache.put(id, it.copy(epg = emptyMap())) }
        activity.epgLoaded.clear()
        activity.updateSportsResults()
        assertTrue(activity.guideItems.isEmpty())
        // The background scan reads the guide of each sports channel (104, 105) and fills the cards.
        activity.startSportsScan()
        // The scan stores its finish time under "scanned_at_" plus the playlist id, so a value
        // above the default 0 means a scan for this playlist completed.
        assertTrue(until { activity.sportsCachePrefs.getLong("scanned_at_$id", 0) > 0 })
        assertEquals(2, activity.sportsScanTotal)
        // Cards join the teams with a spaced "  v  ", while the guide rows below read "Arsenal vs
        // Chelsea".
        assertTrue(until { shows(activity, "Arsenal  v  Chelsea") && shows(activity, "● LIVE") })
        assertTrue(shows(activity, "Sports One Football") && activity.guideItems.any { "Lakers vs Celtics" in it })

        activity.chooseCategory(activity.categoryItems.indexOf("Sports Guide"))
        // The guide is a lazy grid, so layout is forced on each try; otherwise its rows are never
        // placed and shows stays false.
        assertTrue(until { layoutCompose(activity); shows(activity, "Premier League: Arsenal vs Chelsea") })
        click(activity, "🏀  Basketball"); layoutCompose(activity)
        assertFalse(shows(activity, "Arsenal vs Chelsea"))
        assertTrue(shows(activity, "NBA: Lakers vs Celtics") && shows(activity, "All Leagues"))
        // Under Basketball, Next Hour drops Lakers vs Celtics but keeps Warriors vs Bulls, so the
        // two fixtures fall on opposite sides of the one-hour window.
        click(activity, "Next Hour"); layoutCompose(activity)
        assertFalse(shows(activity, "Lakers vs Celtics"))
        assertTrue(shows(activity, "NBA: Warriors vs Bulls"))
        // Back steps through the filters chosen before it leaves the guide.
        key(activity, KeyEvent.KEYCODE_BACK); layoutCompose(activity)
        assertTrue(shows(activity, "NBA: Lakers vs Celtics") && !shows(activity, "Arsenal vs Chelsea"))
        // The second Back undoes the Basketball filter, so football fixtures return.
        key(activity, KeyEvent.KEYCODE_BACK); layoutCompose(activity)
        assertTrue(shows(activity, "Arsenal vs Chelsea"))
        click(activity, "NBA: Lakers vs Celtics")
        // The Lakers fixture came from channel 105's guide, so choosing it must request that
        // channel's stream.
        assertTrue(until { TvKit.streamRequested(105) })
    }
}
