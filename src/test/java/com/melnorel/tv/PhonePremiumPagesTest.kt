/*
 * Checks the phone's premium-only pages. It first shows that a free user who taps one of them is
 * sent to the premium page. It then tries each page's behaviour by setting the page on the
 * activity and calling load, the way the gate would open it for a premium user. The checks cover
 * the titles shown, the sort choice saved in preferences, the stored watch position, and the
 * provider paths requested when something plays.
 */
package com.melnorel.tv

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The phone's premium pages (Movies, Series, Sports, Favourites). A free user is sent to Premium;
 * the jobs themselves are tried from behind that gate by opening the page the gate leads to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port")
class PhonePremiumPagesTest : PhoneScreenTest() {
    /** Opens a page as the gate would for a premium user. */
    private fun open(page: String) = scenario!!.onActivity { it.phone.page = page; it.phone.load() }

    /**
     * Needs exactly one node with the text, as onNodeWithText demands.
     */
    private fun tap(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performClick()
    /**
     * Polls the provider's request log for a path with this prefix and fails after until's 200
     * tries.
     */
    private fun requested(path: String) = until(path) { provider.requests().any { it.startsWith(path) } }

    @Test
    fun aFreeUserOpeningAPremiumPageLandsOnPremium() {
        start("Demo")
        waitFor("Melnorel News 24")
        for (tab in listOf("Movies", "Series", "Sports", "Favourites")) {
            // The tab's text can match more than one node, so the last match is clicked.
            compose.onAllNodesWithText(tab).onLast().performClick()
            waitFor("LFX PREMIUM")
            assertEquals("premium", phone().page)
            tap("‹ Back")
            waitFor("Melnorel News 24")
        }
        // Starring a channel directly is gated too: it must open premium and store no favourite.
        scenario!!.onActivity { it.phone.favourite(it.phone.channels.first()) }
        waitFor("LFX PREMIUM")
        assertTrue(phone().favorites.entries().isEmpty())
    }

    @Test
    fun moviesHaveCategoriesSearchSortAndPlayOrResume() {
        start("Demo")
        waitFor("Melnorel News 24")
        open("movie")
        waitFor("Harbour Run")
        // The count label shows all four movies before any filter is applied.
        assertTrue(shown("4 titles") && shown("Steel Horizon") && shown("Paper Dragons"))
        tap("Family")
        // The Family category leaves 2 titles and hides Harbour Run.
        waitFor("2 titles")
        assertFalse(shown("Harbour Run"))
        tap("All")
        compose.onNodeWithContentDescription("Search titles or channels").performTextInput("steel")
        waitFor("1 titles")
        // The query is reset on the activity itself rather than by clearing the search field.
        scenario!!.onActivity { it.phone.query = "" }
        tap("Sort · Provider order")
        // Each MovieSort label must appear in the open menu, and the label is also the assertion
        // message.
        MovieSort.entries.forEach { assertTrue(it.label, shown(it.label)) }
        tap("Title Z–A")
        waitFor("Sort · Title Z–A")
        // Sorting on the movie page must leave seriesSort alone, and the choice is saved by enum
        // name under movie_sort.
        assertEquals(MovieSort.PROVIDER, phone().seriesSort)
        assertEquals("TITLE_DESC", context.getSharedPreferences("lfx_phone_library", Context.MODE_PRIVATE).getString("movie_sort", null))

        tap("Harbour Run")
        requested("/movie/demo/demo123/201.mp4")
        waitFor("Full screen")
        // 600 000 ms is ten minutes, so leaving playback stores that position and the prompt
        // offers Resume from 10 min.
        scenario!!.onActivity { it.phone.player.seekTo(600_000) }
        tap("‹ Back")
        waitFor("Sort · Title Z–A")
        // The watch record is keyed by the profile id and title 201.
        assertEquals(600_000L, phone().watch.get(VodWatchItem(phone().profile!!.id, phone().titles.first { it.id == 201 }))?.positionMs)
        tap("Harbour Run")
        waitFor("Continue watching?")
        tap("Resume from 10 min")
        waitFor("Full screen")
        assertEquals(600_000L, phone().player.currentPosition)
        tap("‹ Back")
        tap("Harbour Run")
        tap("Start over")
        waitFor("Full screen")
        assertEquals(0L, phone().player.currentPosition)
        // Start over must both play from 0 and overwrite the stored position with 0.
        assertEquals(0L, phone().watch.get(phone().watchItem!!)?.positionMs)
    }

    @Test
    fun aSeriesOpensItsEpisodesAndAnEpisodePlays() {
        start("Demo")
        waitFor("Melnorel News 24")
        open("series")
        waitFor("Northern Lights")
        tap("Sort · Provider order")
        tap("Title A–Z")
        // Sorting series must leave movieSort at PROVIDER.
        assertEquals(MovieSort.PROVIDER, phone().movieSort)
        tap("Northern Lights")
        waitFor("S1 · E3  Whiteout")
        assertTrue(shown("S2 · E2  Old Maps"))
        tap("S1 · E3  Whiteout")
        // Episode 3003 is requested under the /series/ path.
        requested("/series/demo/demo123/3003.mp4")
        waitFor("Full screen")
        tap("‹ Back")
        waitFor("S1 · E1  Arrival")
        // Back from an episode returns to the episode list, and a second Back returns to the
        // series list with its sort kept.
        assertEquals("episodes", phone().page)
        tap("‹ Back")
        waitFor("Sort · Title A–Z")
    }

    @Test
    fun sportsGuideFiltersFixturesFromTheGuideAndPlaysTheirChannels() {
        start("Demo")
        waitFor("Melnorel News 24")
        open("sports")
        waitFor("Arsenal vs Chelsea")
        waitFor("Lakers vs Celtics")
        // More than one node can show NBA, so the first match is clicked.
        compose.onAllNodesWithText("NBA")[0].performClick()
        until("NBA only") { !shown("Arsenal vs Chelsea") }
        assertTrue(shown("Lakers vs Celtics"))
        tap("Live Now")
        waitFor("Arsenal vs Chelsea")
        // Live Now keeps only fixtures that are airing, so Warriors vs Bulls drops out.
        assertFalse(shown("Warriors vs Bulls"))
        compose.onAllNodesWithText("Sports One Football")[0].performClick()
        // Sports One Football is channel 104.
        requested("/live/demo/demo123/104.")
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    fun landscapeSportsGuideHasItsFilterColumn() {
        start("Demo")
        waitFor("CATEGORIES")
        open("sports")
        compose.onNodeWithContentDescription("Landscape Sports Guide").assertExists()
        waitFor("Arsenal vs Chelsea")
        compose.onAllNodesWithText("Next Hour")[0].performClick()
        waitFor("Warriors vs Bulls")
        assertFalse(shown("Lakers vs Celtics") || shown("Arsenal vs Chelsea"))
        // The row must carry both the channel title and Watch ›; it is scrolled into view inside
        // the fixtures list before the click.
        val row = hasText("Sports Two Basketball") and hasText("Watch ›")
        compose.onNodeWithContentDescription("Sports fixtures and channels").performScrollToNode(row)
        compose.onNode(row).performClick()
        requested("/live/demo/demo123/105.")
    }

    @Test
    fun favouritesListStarredChannelsAcrossPlaylistsAndPlayThem() {
        start("Home", "Away")
        waitFor("Melnorel News 24")
        // Profiles come back in saved order, Home then Away.
        val (home, away) = phone().profiles
        val channels = phone().channels
        scenario!!.onActivity {
            // Starring 106 under Away and 101 under Home means the page must list channels from
            // both playlists.
            it.phone.favorites.toggle(away.id, channels.first { c -> c.id == 106 })
            it.phone.favorites.toggle(home.id, channels.first { c -> c.id == 101 })
            it.phone.page = "favourites"
        }
        waitFor("Kids Cartoons")
        assertTrue(shown("Melnorel News 24"))
        tap("Kids Cartoons")
        requested("/live/demo/demo123/106.")
    }
}
