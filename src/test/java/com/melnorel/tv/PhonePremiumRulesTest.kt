/*
 * Checks the plain rules behind the premium pages, with no screen involved. The rules covered are
 * MovieSort ordering and restoring, SportsIndex sorting channels and guide entries into sports,
 * SportsHubIndex grouping airings of one match, SportsWindowFilter's time and sport filters, and
 * LfxFavoritesStore ordering per playlist. All times are epoch seconds counted from a fixed now,
 * so the results never depend on the clock.
 */
package com.melnorel.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the phone's Movies, Series, Sports and Favourites pages. */
@RunWith(RobolectricTestRunner::class)
class PhonePremiumRulesTest {
    /**
     * The fixed moment that every start and end time below is counted from.
     */
    private val now = 1_800_000_000L
    private val categories = listOf(TvCategory("1", "News"), TvCategory("2", "Sports"), TvCategory("9", "Sports Movies"))
    private fun channel(id: Int, title: String, category: String) = TvChannel(id, title, category, "", id)
    private val football = channel(104, "Sports One Football", "2")
    private val basketball = channel(105, "Sports Two Basketball", "2")

    @Test
    fun movieSortOrdersTitlesAndRestoresOnlyKnownNames() {
        fun title(id: Int, name: String, year: String, added: Long) = VodTitle(id, name, "10", "", year = year, kind = "movie", addedAt = added)
        // TITLE_ASC must give Ark, harbour run, Paper Dragons, Steel Horizon, so the lower-case
        // name sorts by its letters, not after the capitals.
        val titles = listOf(title(1, "Steel Horizon", "2021-09-03", 30), title(2, "harbour run", "2019", 10), title(3, "Paper Dragons", "", 40), title(4, "Ark", "2019", 20))
        fun order(sort: MovieSort) = sort.arrange(titles).map { it.id }
        assertEquals(listOf(1, 2, 3, 4), order(MovieSort.PROVIDER))
        assertEquals(listOf(4, 2, 3, 1), order(MovieSort.TITLE_ASC))
        assertEquals(listOf(1, 3, 2, 4), order(MovieSort.TITLE_DESC))
        // Titles without a year come last both ways; equal years fall back to the name.
        assertEquals(listOf(1, 4, 2, 3), order(MovieSort.YEAR_DESC))
        // Title 1, dated 2021-09-03, must sort after the 2019 titles, and title 3, which has no
        // year, still comes last.
        assertEquals(listOf(4, 2, 1, 3), order(MovieSort.YEAR_ASC))
        // LAST_ADDED orders by addedAt from newest: 40, 30, 20, 10, which gives ids 3, 1, 4, 2.
        assertEquals(listOf(3, 1, 4, 2), order(MovieSort.LAST_ADDED))
        assertEquals(MovieSort.YEAR_ASC, MovieSort.saved("YEAR_ASC"))
        // saved accepts only an enum name, so a label such as Oldest year falls back to PROVIDER,
        // as null does.
        assertEquals(MovieSort.PROVIDER, MovieSort.saved("Oldest year"))
        assertEquals(MovieSort.PROVIDER, MovieSort.saved(null))
    }

    @Test
    fun sportsIndexClassifiesChannelsAndFixtures() {
        val channels = listOf(channel(101, "Melnorel News 24", "1"), football, basketball, channel(110, "Sports Classics", "9"))
        val sports = SportsIndex.sportsChannels(channels, categories)
        // Only the two channels in the Sports category count, and Basketball is listed before
        // Football although football comes first in the input.
        assertEquals(listOf(105 to "Basketball", 104 to "Football"), sports.map { it.channel.id to it.sport })
        val guide = mapOf(
            104 to listOf(
                TvProgramme("Premier League: Arsenal vs Chelsea", now - 600, now + 6600),
                TvProgramme("Premier League Review", now + 6600, now + 9000),
                TvProgramme("Replay: Liverpool vs Tottenham", now + 9000, now + 12000),
            ),
            105 to listOf(TvProgramme("Lakers vs Celtics", now + 1800, now + 5400)),
            101 to listOf(TvProgramme("World Report", now - 600, now + 1200)),
        )
        // Only two listings are expected; the review, the replay and the news programme are not
        // among them.
        val listings = SportsIndex.listings(channels, categories, guide, now)
        assertEquals(
            listOf(Triple("Premier League: Arsenal vs Chelsea", "Football", "Premier League"), Triple("Lakers vs Celtics", "Basketball", "Other Basketball")),
            listings.map { Triple(it.programme.name, it.sport, it.league) },
        )
        // The first listing spans now-600 to now+6600, so it is airing; Lakers vs Celtics starts
        // 1800 s later, so it is not.
        assertTrue(listings[0].isLive)
        assertFalse(listings[1].isLive)
    }

    @Test
    fun sportsHubMergesTwoAiringsOfOneMatch() {
        val first = SportsListing(football, TvProgramme("Premier League: Arsenal vs Chelsea", now - 600, now + 6000), "Football", "Premier League", true)
        val second = SportsListing(basketball, TvProgramme("Chelsea v Arsenal LIVE", now + 1200, now + 7200), "Football", "Premier League", false)
        val later = SportsListing(basketball, TvProgramme("Arsenal vs Chelsea", now + 7200, now + 12000), "Football", "Premier League", false)
        // The input is out of order; first and second overlap and name the same teams reversed, so
        // they merge, while later starts at now+7200 and stays separate.
        val events = SportsHubIndex.group(listOf(second, later, first), now)
        assertEquals(2, events.size)
        val match = events[0]
        assertEquals("Arsenal vs Chelsea", match.title)
        assertEquals(listOf(104, 105), match.channels.map { it.id })
        // The merged span runs from the earliest start, now-600, to the latest end, now+7200.
        assertEquals(now - 600 to now + 7200, match.startEpoch to match.endEpoch)
        assertTrue(match.isLive && match.providerSaysLive && match.hasTeams)
        assertFalse(events[1].isLive)
    }

    @Test
    fun windowFilterKeepsLiveNowAndNextHourApart() {
        // Every case here is basketball in the NBA, so only the time window and the filter name
        // vary.
        fun shown(start: Long, end: Long, filter: String) = SportsWindowFilter.matches("Basketball", "NBA", start, end, now, filter)
        assertTrue(shown(now - 60, now + 60, "Live Now"))
        // Live Now needs the end after now, so an end exactly at now fails.
        assertFalse(shown(now - 60, now, "Live Now"))
        assertFalse(shown(now + 60, now + 600, "Live Now"))
        // Next Hour accepts a start up to 3600 s ahead, but not 3601 s, and not a programme
        // already airing.
        assertTrue(shown(now + 3600, now + 7200, "Next Hour"))
        assertFalse(shown(now + 3601, now + 7200, "Next Hour"))
        assertFalse(shown(now - 60, now + 60, "Next Hour"))
        assertTrue(shown(now + 60, now + 600, "NBA") && shown(now - 60, now + 60, "All Sports"))
        // A sport filter must match the sport, and All Sports still rejects a start 3601 s ahead.
        assertFalse(shown(now - 60, now + 60, "Football") || shown(now + 3601, now + 7200, "All Sports"))
    }

    @Test
    fun favouritesKeepTheirOrderAfterAMove() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val store = LfxFavoritesStore(context)
        listOf(football, basketball, channel(106, "Kids Cartoons", "3")).forEach { store.toggle("home", it) }
        store.toggle("away", football)
        // Home holds 104, 105, 106; moving 106 by -2 puts it first, and moving Away's only entry
        // by 5 leaves it in place.
        store.move("home", 106, -2)
        store.move("away", 104, 5)
        // A fresh store instance reads back what was saved, with Home's entries before Away's.
        val reread = LfxFavoritesStore(context).entries()
        assertEquals(listOf("home" to 106, "home" to 104, "home" to 105, "away" to 104), reread.map { it.playlistId to it.channelId })
        assertEquals("Kids Cartoons", reread[0].channel?.title)
        // Toggling a starred channel removes it and returns false.
        assertFalse(store.toggle("home", football))
        assertEquals(listOf(106, 105), LfxFavoritesStore(context).ids("home"))
    }
}
