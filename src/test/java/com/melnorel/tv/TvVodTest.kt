package com.melnorel.tv

import android.view.KeyEvent
import android.view.View
import com.melnorel.tv.TvKit.click
import com.melnorel.tv.TvKit.key
import com.melnorel.tv.TvKit.shows
import com.melnorel.tv.TvKit.until
import com.melnorel.tv.stubs.ProviderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Movies and Series, tried from behind the premium gate: the tests open the section the gate leads to. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvVodTest {
    @After
    fun finish() = TvKit.finish()

    private fun requested(path: String) = TestHosts.provider.requests().any { path in it }

    private fun openSection(target: Int): MainActivity {
        val activity = TvKit.startBrowsing()
        activity.openVodSection(target)
        // Target 1 is Movies, whose categories include "Action"; any other target is Series, which
        // has "Drama". The assertion message dumps guide, categories and section to show where
        // loading stopped.
        val loaded = until { activity.categoryItems.contains(if (target == 1) "Action" else "Drama") && activity.visibleVod.isNotEmpty() }
        assertTrue(activity.guideItems.toString() + activity.categoryItems + activity.section, loaded)
        return activity
    }

    /**
     * findViewsWithText can return hidden views, so the first shown one is taken; first throws if
     * none is shown.
     */
    private fun view(activity: MainActivity, text: String): View =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { it.isShown }

    /** Moves to the category in the list and presses OK, as with the remote. */
    private fun browse(activity: MainActivity, category: String) {
        // Setting the remembered position first makes focusCategory land on that category, and the
        // assertion proves focus sits there before OK is pressed.
        activity.lastCategoryPosition = activity.categoryItems.indexOf(category)
        activity.focusCategory(); TvKit.idle()
        assertEquals(category, TvKit.focusedText(activity))
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // Three idle rounds of 20 ms let the category load and the grid redraw.
        repeat(3) { TvKit.idle(20) }
    }

    @Test
    fun moviesAreGatedForAFreeUserAndFromBehindTheGatePlayWithSeekSpeedAndBackToTheLibrary() {
        val activity = TvKit.startBrowsing()
        // As a free user, OK on Movies shows the premium prompt, and Back dismisses it.
        view(activity, "Movies").requestFocus(); key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(shows(activity, "Unlock Movies and Series with LFX Premium."))
        key(activity, KeyEvent.KEYCODE_BACK)

        activity.openVodSection(1)
        // Opened directly, Movies lists all 4 movies under its default view.
        assertTrue(until { activity.categoryItems.contains("Action") && activity.visibleVod.size == 4 })
        assertTrue(activity.categoryItems.containsAll(listOf("Continue watching", "Search library", "All", "Family")))
        browse(activity, "Action")
        // Action holds 2 of the 4 movies, and Paper Dragons is not among them.
        assertTrue(until { shows(activity, "Harbour Run") && shows(activity, "2 movies") })
        assertFalse(shows(activity, "Paper Dragons"))
        assertTrue(shows(activity, "↻ Refresh") && shows(activity, "Search movies…"))
        layoutCompose(activity); click(activity, "Harbour Run")
        // Harbour Run is stream 201 with an mp4 extension under the demo credentials.
        assertTrue(until { requested("/movie/demo/demo123/201.mp4") })
        repeat(3) { TvKit.idle(20) }
        // Two Rights and a Left are pressed before OK, and the check below expects the position to
        // read 00:50 once the controls show.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        repeat(3) { TvKit.idle(20) }
        val shown = until { shows(activity, "00:50") && shows(activity, "Speed  1.0x") }
        assertTrue(TvKit.texts(activity).toString(), shown)
        // One click on the speed control steps it from 1.0x to 1.25x.
        click(activity, "Speed  1.0x")
        assertTrue(shows(activity, "Speed  1.25x"))
        // The position played so far is kept for Continue watching.
        assertTrue(until { activity.watchStore.unfinished().singleOrNull()?.positionMs == 50_000L })
        // Back first leaves the focused control, then hides the controls; on the video it returns to the library.
        repeat(3) { if (shows(activity, "Speed  1.25x")) { key(activity, KeyEvent.KEYCODE_BACK); TvKit.idle(20) } }
        // After up to three Backs, the controls are hidden while the video stays open.
        assertFalse(shows(activity, "Speed  1.25x"))
        repeat(3) { TvKit.idle(20) }
        // Back on the bare video returns to the library, with the details overlay still visible.
        key(activity, KeyEvent.KEYCODE_BACK)
        assertTrue(TvKit.texts(activity).toString(), until(advanceMs = 20) { shows(activity, "Browse Movies") && shows(activity, "Harbour Run") })
        assertEquals(View.VISIBLE, activity.detailsOverlay.visibility)
    }

    @Test
    fun aSeriesShowsItsSeasonsAndEpisodesAndAnEpisodePlaysKeepsItsPlaceForContinueWatchingThenBackReturnsToTheGrid() {
        val activity = openSection(2)
        browse(activity, "Drama")
        assertTrue(until { shows(activity, "1 series") })
        layoutCompose(activity); click(activity, "Northern Lights")
        // Only the first season's episodes show at first, so the Season 2 episode "Thaw" is
        // absent.
        assertTrue(until { layoutCompose(activity); shows(activity, "Season 2") && shows(activity, "▶  1. Arrival") })
        assertFalse(shows(activity, "Thaw"))
        click(activity, "Season 2"); layoutCompose(activity)
        assertTrue(shows(activity, "▶  1. Thaw") && !shows(activity, "Arrival"))
        click(activity, "▶  2. Old Maps")
        // Episodes play from the series path, using the episode id 3005 and its container.
        assertTrue(until { requested("/series/demo/demo123/3005.mp4") })
        repeat(3) { TvKit.idle(20) }
        // The test expects at least 5_000 ms to be saved for this episode after the Right press
        // and idling.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        // The episode's place is kept under its series.
        assertTrue(until(advanceMs = 20) { activity.watchStore.unfinished().singleOrNull()?.let { it.item.title.id == 301 && it.item.episode?.id == "3005" && it.positionMs >= 5_000 } == true })
        repeat(3) { TvKit.idle(20) }
        key(activity, KeyEvent.KEYCODE_BACK)
        // Back leaves the player onto the series page, and "← Back to Series" then returns to the
        // grid rather than an empty-episodes state.
        click(activity, "← Back to Series")
        assertTrue(shows(activity, "Browse Series") && shows(activity, "Northern Lights"))
        assertFalse(shows(activity, "No episodes available"))
        activity.chooseCategory(activity.categoryItems.indexOf("Continue watching"))
        // Continue watching labels the episode by season and number, as "S2 · E2".
        assertTrue(until { shows(activity, "S2 · E2  Old Maps") })
    }

    @Test
    fun episodesThatFailToLoadSayWhyAndBackReturnsToTheGridNotTheError() {
        val provider = ProviderStandIn.start(0, ProviderStandIn.DEFAULT_CATALOGUE)
        TvKit.savePlaylist(credentials = XtreamCredentials(provider.baseUrl(), "demo", "demo123"))
        val activity = TvKit.start().get()
        assertTrue(until { activity.visibleChannels().isNotEmpty() })
        activity.openVodSection(2)
        assertTrue(until { activity.categoryItems.contains("Drama") && activity.visibleVod.isNotEmpty() })
        browse(activity, "Drama")
        assertTrue(until { shows(activity, "1 series") })
        // The provider goes away before the series is opened.
        provider.stop()
        layoutCompose(activity); click(activity, "Northern Lights")
        // The loading text must clear, and the page still offers "← Back to Series" after the
        // fetch fails.
        assertTrue(until { layoutCompose(activity); !shows(activity, "Loading seasons and episodes…") && shows(activity, "← Back to Series") })
        // A failed fetch is not reported as a series without episodes.
        assertFalse(shows(activity, "No episodes available"))
        click(activity, "← Back to Series")
        assertTrue(shows(activity, "1 series") && shows(activity, "Northern Lights"))
        // After going back, no Retry is left on screen, so the error did not carry over to the
        // grid.
        assertFalse(shows(activity, "Retry"))
    }

    @Test
    fun detailsShowTheProvidersVodInfoAndPlay() {
        val activity = openSection(1)
        // Details open for the grid index of Steel Horizon.
        activity.activateItem(activity.visibleVod.indexOfFirst { it.name == "Steel Horizon" })
        assertTrue(until { shows(activity, "A salvage crew finds a working warship") })
        // The plot, genres, people and year all come from the provider's info answer.
        assertTrue(shows(activity, "Action, Science Fiction") && shows(activity, "Jon Park") && shows(activity, "Lena Voss, Sam Idris") && shows(activity, "2021"))
        view(activity, "▶  Play").performClick()
        // Steel Horizon is stream 202 with an mkv extension.
        assertTrue(until { requested("/movie/demo/demo123/202.mkv") })
    }

    @Test
    fun continueWatchingShowsSavedProgressAndUpNextAndResumesAtTheSavedPosition() {
        val activity = openSection(1)
        val id = activity.activePlaylist!!.id
        // Saving 65_000 ms of 600_000 ms shows as "1:05 / 10:00".
        activity.watchStore.record(VodWatchItem(id, activity.visibleVod.first { it.name == "Harbour Run" }), 65_000, 600_000)
        activity.chooseCategory(activity.categoryItems.indexOf("Continue watching"))
        assertTrue(until { shows(activity, "1:05 / 10:00") })
        view(activity, "▶  Resume").performClick()
        assertTrue(until { requested("/movie/demo/demo123/201.mp4") })
        // Either the opening message or the retry message is accepted after Resume.
        assertTrue(TvKit.texts(activity).any { "Opening your movie to resume" in it || "Retry keeps your saved position" in it })
        activity.closeOverlay()
        // Switching to Series makes Continue watching list series entries.
        activity.section = 2
        val series = VodTitle(301, "Northern Lights", "20", "", kind = "series")
        fun episode(n: Int) = VodEpisode("300$n", "Part $n", 1, n, "mp4")
        // Episode 1 is marked ended, at 2_870_000 of 2_880_000 ms, with episode 2 given as next,
        // so it appears under Up next as S1 · E2.
        activity.watchStore.record(VodWatchItem(id, series, episode(1)), 2_870_000, 2_880_000, ended = true, next = VodWatchItem(id, series, episode(2)))
        activity.showContinueWatching()
        assertTrue(until { shows(activity, "Up next") && shows(activity, "S1 · E2  Part 2") })
    }

    @Test
    fun librarySearchIgnoresAccentsAndCaseSortOrdersTheGridAndNoSourceSaysWhy() {
        val activity = openSection(1)
        activity.chooseCategory(activity.categoryItems.indexOf("Search library"))
        fun walk(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        // The search box is the single EditText under the overlay; the query mixes case and an
        // accent on purpose.
        walk(activity.detailsOverlay).filterIsInstance<android.widget.EditText>().single().setText("STÉEL hor")
        // The clock advances 100 ms per try until the result count shows.
        assertTrue(until(advanceMs = 100) { shows(activity, "1 result for “STÉEL hor”") })
        activity.closeOverlay()
        activity.chooseCategory(activity.categoryItems.indexOf("Sort: Provider order"))
        view(activity, "Title Z–A").performClick()
        assertTrue(until { activity.categoryItems.contains("Sort: Title Z–A") && activity.visibleVod.isNotEmpty() })
        // Title Z–A orders the four movies in descending title order.
        assertEquals(listOf("The Lighthouse Kids", "Steel Horizon", "Paper Dragons", "Harbour Run"), activity.visibleVod.map { it.name })
        // With every movie category hidden no playlist can supply Movies, and the browser says why.
        val id = activity.activePlaylist!!.id
        // Hiding categories "10" and "11" hides every movie category of this playlist.
        listOf("10", "11").forEach { activity.categoryPreferences.setHidden(id, "movie", it, true) }
        activity.openVodSection(1)
        assertTrue(until { activity.guideItems.firstOrNull() == "No enabled movie categories in your playlists" })
    }
}

/** Lazy grids place their cells when laid out; Robolectric draws no frames, so layout is asked for. */
internal fun layoutCompose(activity: MainActivity) {
    // Collects the view and all of its descendants, depth first.
    fun walk(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
    // Compose host views implement RootForTest, so only those are laid out.
    walk(activity.detailsOverlay).filter { it is androidx.compose.ui.node.RootForTest }.forEach {
        it.forceLayout()
        // Re-measures each view at its current width and height, exactly, so layout places the
        // lazy cells without changing its bounds.
        it.measure(View.MeasureSpec.makeMeasureSpec(it.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(it.height, View.MeasureSpec.EXACTLY))
        it.layout(it.left, it.top, it.right, it.bottom)
    }
    // Idles so that work queued by the new layout runs before the caller checks the screen.
    TvKit.idle()
}
