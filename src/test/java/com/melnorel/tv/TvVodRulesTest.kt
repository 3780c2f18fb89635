/*
 * Plain unit checks, run without Robolectric, of the helpers behind the VOD and Sports screens.
 * They cover seek clamping, episode ordering built from chained comparators, accent-free search
 * tokens, the order in which playlists are tried as a VOD source, the sports time-window filter
 * and the choice of startup guide. Each test calls its helper directly with small hand-built
 * values, and the expected results are traced in the comments on each assertion.
 */
package com.melnorel.tv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the TV Movies, Series and Sports jobs rest on. */
class TvVodRulesTest {
    @Test
    fun seekingClampsAtZeroAndAtAKnownDuration() {
        // Arguments read as position, duration, delta: 5_000 - 10_000 = -5_000, which clamps to 0.
        assertEquals(0L, VodTransportPolicy.seekTarget(5_000, 60_000, -10_000))
        // 50_000 + 30_000 = 80_000, which passes the 60_000 duration and clamps to it.
        assertEquals(60_000L, VodTransportPolicy.seekTarget(50_000, 60_000, 30_000))
        // A duration of 0 counts as unknown, so there is no upper clamp and 80_000 stands.
        assertEquals(80_000L, VodTransportPolicy.seekTarget(50_000, 0, 30_000))
    }

    @Test
    fun episodesOrderBySeasonThenNumberThenId() {
        fun episode(id: String, season: Int, number: Int) = VodEpisode(id, id, season, number, "mp4")
        // Each comparator wraps the next. The test expects season first, then episode number, then
        // id, so "a" and "b" (both S1 E1) are split only by id.
        val order = EpisodeIdComparator(EpisodeNumberComparator(EpisodeSeasonComparator()))
        val sorted = listOf(episode("d", 2, 1), episode("c", 1, 2), episode("b", 1, 1), episode("a", 1, 1)).sortedWith(order)
        assertEquals(listOf("a", "b", "c", "d"), sorted.map { it.id })
    }

    @Test
    fun searchTokensIgnoreAccentsCaseAndPunctuationAndAllMustMatch() {
        // The input is lowercased, accents are dropped, and it is split on spaces, the dash and
        // punctuation, with empty pieces discarded.
        assertEquals(listOf("amelie", "la", "flute"), VodSearch.tokens("  AMÉLIE—la Flûte! "))
        val title = VodTitle(1, "Le Fabuleux Destin d'Amélie", "1", "", year = "2001", kind = "movie")
        // The year is searchable, and every token must match, so "1999" fails the whole query.
        assertTrue(VodSearch.matches(title, VodSearch.tokens("amelie 2001")))
        assertFalse(VodSearch.matches(title, VodSearch.tokens("amelie 1999")))
        // "?!" yields no tokens, and an empty query matches nothing.
        assertFalse(VodSearch.matches(title, VodSearch.tokens("?!")))
    }

    @Test
    fun vodSourceIsTheActiveThenTheRememberedThenTheOthersAndKnownAnswersSkipTheNetwork() = runBlocking {
        val (a, b, c) = listOf("a", "b", "c").map { SavedPlaylist(it, it, XtreamCredentials("http://127.0.0.1", "u", "p")) }
        val asked = mutableListOf<String>()
        suspend fun choose(cached: Map<String, Boolean>, online: Map<String, Boolean?>) =
            LfxVodSourceSelector.choose(listOf(a, b, c), "b", "c", { asked += it.id; online[it.id] }, { cached[it.id] })?.id
        assertEquals("b", choose(emptyMap(), mapOf("a" to true, "b" to true, "c" to true)))
        // The cached false for "b" rules it out without a probe, so the remembered "c" is next.
        assertEquals("c", choose(mapOf("b" to false), mapOf("a" to true, "c" to true)))
        asked.clear()
        assertEquals("a", choose(mapOf("b" to false), mapOf("a" to true, "c" to null)))
        // A null probe answer for "c" does not qualify it, so "a" is tried. "b" is never probed
        // because its cached answer is known.
        assertEquals(listOf("c", "a"), asked)
        // With every cached answer false, the result is null and no probe is made.
        assertNull(choose(mapOf("a" to false, "b" to false, "c" to false), emptyMap()))
    }

    @Test
    fun sportsWindowKeepsLiveAndStartingWithinTheHorizonAndAppliesTheFilter() {
        // Arguments read as sport, league, start, end, now, filter. The span 900–2_000 contains
        // now = 1_000, so the event is live.
        assertTrue(SportsWindowFilter.matches("Football", "Premier League", 900, 2_000, 1_000, "All Sports"))
        // An event that ended exactly at now is dropped.
        assertFalse(SportsWindowFilter.matches("Football", "Premier League", 500, 1_000, 1_000, "All Sports"))
        // A start of 4_600 is now + 3_600, the edge of Next Hour, and is kept.
        assertTrue(SportsWindowFilter.matches("Football", "Premier League", 4_600, 9_000, 1_000, "Next Hour"))
        // A start of 4_601 is one past that edge, and it is dropped even under All Sports.
        assertFalse(SportsWindowFilter.matches("Football", "Premier League", 4_601, 9_000, 1_000, "All Sports"))
        // Next Hour excludes fixtures that are already live.
        assertFalse(SportsWindowFilter.matches("Football", "Premier League", 900, 2_000, 1_000, "Next Hour"))
        assertFalse(SportsWindowFilter.matches("Football", "Premier League", 2_000, 9_000, 1_000, "Live Now"))
        // The filter may name a league or a sport; a sport that differs rejects the event.
        assertTrue(SportsWindowFilter.matches("Football", "Premier League", 900, 2_000, 1_000, "Premier League"))
        assertFalse(SportsWindowFilter.matches("Football", "Premier League", 900, 2_000, 1_000, "Basketball"))
    }

    @Test
    fun sportsHubChoosesTheActiveThenTheRememberedThenTheFirstWithFixturesSkippingEmptyGuides() {
        val snapshot = PlaylistSnapshot(emptyList(), emptyList(), emptyList(), emptyList(), emptyMap(), 0)
        val channel = SportsChannelListing(TvChannel(104, "Sports One", "2", "", 104), "Football", "Premier League")
        val fixture = SportsHubEvent("A v B", "A", "B", "", "", "Football", "Premier League", 0, 1, emptyList(), false, false, true)
        fun guide(id: String, channels: Boolean, fixtures: Boolean) =
            PreparedSportsGuide(id, snapshot, if (channels) listOf(channel) else emptyList(), if (fixtures) listOf(fixture) else emptyList(), 0)
        // "empty" has no channels, "plain" and "kept" have channels but no fixtures, and "live"
        // has both.
        val guides = listOf(guide("empty", false, false), guide("plain", true, false), guide("live", true, true), guide("kept", true, false))
        // The active "kept" wins because it has channels, even without fixtures.
        assertEquals("kept", SportsStartupIndex.choose(guides, "kept", "plain")?.playlistId)
        // The active "empty" has no channels, so the remembered "plain" is used.
        assertEquals("plain", SportsStartupIndex.choose(guides, "empty", "plain")?.playlistId)
        // With nothing remembered, the first guide with fixtures, "live", beats the earlier
        // "plain".
        assertEquals("live", SportsStartupIndex.choose(guides, "empty", null)?.playlistId)
        // If the only guide has no channels, nothing is chosen.
        assertNull(SportsStartupIndex.choose(listOf(guide("empty", false, false)), "empty", null))
    }
}
