/*
 * Sorts TV channels and guide programmes into sport and league buckets by matching regexes against
 * titles and category names. Channel-level classification uses only titles and categories, while
 * listings walks guide data within a time window and classifies each programme through
 * classifyProgramme, which builds on classifySport and soccerLeague. The filter helpers map a
 * filter string to a league or sport and supply fallback channel lists when nothing confirmed
 * matched. Ad-hoc patterns are compiled once and cached in a concurrent map shared by every call.
 */
package com.melnorel.tv

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object SportsIndex {
    // Placeholder titles that carry no real programme.
    private val noProgramme = Regex(
        "^(no (guide|program|programme|data)|tba|to be announced|untitled( programme)?|off air|" +
        "no information|unknown|offline.*|signing off|technical difficulties|standby)$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Any title containing one of these words is rejected by classifyProgramme, so "Arsenal v
     * Chelsea Highlights" produces no listing even though it names two teams.
     */
    private val notLive = Regex(
        "\\b(replay|repeat|re-run|highlights|recap|classic match|recorded|delayed)\\b",
        RegexOption.IGNORE_CASE
    )
    // Keep football fixture detection broad, but reject weak studio-only titles
    // such as "Post match", "Pre-match", "Review", "Magazine", "News", etc.
    private val footballCoverage = Regex(
        "\\b(champions league|liga de campeones|liga dos campe[oõ]es|ucl|uefa cl|europa league|conference league|" +
        "premier league|la ?liga|bundesliga|serie a|ligue 1|world cup)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Used only to cancel footballCoverage, so "Champions League Preview" counts as studio talk
     * rather than a fixture.
     */
    private val studioCoverage = Regex(
        "\\b(pre[ -]?match|post[ -]?match|preview|review|magazine|studio|news|draw|countdown|build[ -]?up)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * The dots match any single character, so "nine-ball" and "8 ball" both match.
     */
    private val nonFootballProgramme = Regex("\\b(pool|billiards|snooker|darts|nine.ball|8.ball)\\b", RegexOption.IGNORE_CASE)
    /**
     * Matches "v", "vs" or "versus" as whole words with an optional dot, or a dash, en dash or @
     * with whitespace on both sides. "Arsenal - Chelsea" counts as a fixture; "Arsenal-Chelsea"
     * does not.
     */
    private val versus = Regex("\\b(?:vs?|versus)\\b\\.?|\\s[-–@]\\s", RegexOption.IGNORE_CASE)
    /**
     * Short tokens such as "rom" and "cag" match only as whole words, so "Roma" does not trigger
     * them.
     */
    private val footballTeams = Regex(
        "\\b(barcelona|real madrid|atletico|arsenal|chelsea|liverpool|manchester|tottenham|newcastle|" +
        "inter milan|ac milan|juventus|napoli|roma|lazio|cagliari|atalanta|fiorentina|torino|as roma|ss lazio|rom|cag|" +
        "inter miami|la galaxy|psg|paris saint.germain|bayern|dortmund|benfica|porto|ajax|sporting|celtic|rangers|" +
        "brighton|aston villa|west ham|sunderland|leeds(?: united)?|fulham|brentford|crystal palace|everton|nottingham forest|" +
        "wolverhampton|wolves|bournemouth|burnley|leicester|southampton|ipswich)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * Consulted only as the last league guess, after neither the title nor the channel named a
     * league.
     */
    private val sunderlandLeeds = Regex("\\b(?:sunderland(?: afc)?\\s+(?:vs?\\.?|v\\.?|[-–@])\\s+leeds(?: united)?|leeds(?: united)?\\s+(?:vs?\\.?|v\\.?|[-–@])\\s+sunderland(?: afc)?)\\b", RegexOption.IGNORE_CASE)
    private val nflTeams = Regex("\\b(chiefs|eagles|cowboys|steelers|packers|49ers|patriots|giants|jets|bears|broncos|dolphins|ravens|bengals|bills|titans|raiders|seahawks|saints|rams|chargers|cardinals|falcons|panthers|texans|colts|vikings|browns|commanders|buccaneers|lions|jaguars)\\b", RegexOption.IGNORE_CASE)
    private val americanFootball = Regex("\\b(nfl|ncaaf|american football|gridiron|college football|canadian football|super bowl|superbowl|cfl|ufl|monday night football|thursday night football|sunday night football)\\b", RegexOption.IGNORE_CASE)
    private val soccer = Regex("\\b(soccer|football|futbol|fútbol|futebol|calcio|fifa|uefa|efl|epl|premier league|la ?liga|bundesliga|ligue 1|serie a|mls|champions league|liga de campeones|liga dos campe[oõ]es|europa league|conference league|concacaf|copa america|libertadores|world cup|ucl|uel|uefa cl|uefa el)\\b", RegexOption.IGNORE_CASE)
    /**
     * Broad channel-level vocabulary. It yields "Other Sports" only when classifySport is called
     * with allowGenericSports.
     */
    internal val sportsName = Regex("\\b(sport|sports|soccer|football|futbol|fútbol|futebol|calcio|basketball|nba|wnba|f1|formula|golf|pga|tennis|cricket|ufc|boxing|mma|espn|bein|dazn|skysport|sky sports|tnt sports|eurosport|fox sports|motorsport|racing|nfl|ncaaf|cfl|mls|epl|ucl|uel|champions league|europa league|mlb|nhl|rugby|six nations|formula one)\\b", RegexOption.IGNORE_CASE)

    private val eventFeedName = Regex(
        "\\b(live[ -]?(?:games?|events?|matches?)|f[uú]tbol|futebol|soccer[ -]?live|football[ -]?live|calcio[ -]?live|match[ -]?day)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * A channel with no known category contributes an empty string, so only its title is tested.
     */
    internal fun isLiveEventFeed(channel: TvChannel, categoryNames: Map<String, String>): Boolean =
        eventFeedName.containsMatchIn("${channel.title} ${categoryNames[channel.categoryId].orEmpty()}")

    /**
     * Keyed by the raw pattern string; each pattern passed to has is compiled once and reused
     * afterwards.
     */
    private val fixedPatterns = ConcurrentHashMap<String, Regex>()
    private fun has(pattern: String, input: String) =
        fixedPatterns.getOrPut(pattern) { Regex(pattern, RegexOption.IGNORE_CASE) }.containsMatchIn(input)

    private val movieCategory = Regex("\\b(movies?|cinema|films?|vod|tv\\s*series)\\b", RegexOption.IGNORE_CASE)
    /**
     * Either the category name or the channel title is enough to exclude a channel, so a sports
     * channel filed under "Movies" is dropped.
     */
    internal fun excludedFromSports(channel: TvChannel, categoryNames: Map<String, String>) =
        movieCategory.containsMatchIn(categoryNames[channel.categoryId].orEmpty()) || movieCategory.containsMatchIn(channel.title)

    // Sports channels, with live event feeds promoted to the front.
    fun candidateChannels(channels: List<TvChannel>, categories: List<TvCategory>): List<TvChannel> {
        val names = categories.associate { it.id to it.name }
        // Keeps the sport, league and number ordering from sportsChannels.
        val sports = sportsChannels(channels, categories).map { it.channel }.distinctBy { it.id }
        // Both filters keep that order, so live feeds come first and each group stays sorted.
        val live = sports.filter { isLiveEventFeed(it, names) }
        val guided = sports.filterNot { isLiveEventFeed(it, names) }

        // No sports channel was recognised: fall back to every channel that is
        // not excluded as a movie/VOD channel.
        if (sports.isEmpty()) {
            // This list ignores sport entirely and keeps the input order.
            return channels
                .filter { !excludedFromSports(it, names) }
                .distinctBy { it.id }
        }
        return live + guided
    }

    /**
     * League filters compare the league, "All Sports" passes everything, and any other string is
     * compared to the sport, so "Tennis" matches sport "Tennis".
     */
    fun matchesFilter(sport: String, league: String, filter: String) = when (filter) {
        "Premier League", "La Liga", "Serie A", "Champions League", "Europa League", "NBA", "NFL" -> league == filter
        "All Sports" -> true
        else -> sport == filter
    }

    /**
     * Returns at most 50 "Other Sports" channels in input order, and only when nothing was
     * confirmed under a specific filter.
     */
    fun genericChannelFallback(channels: List<SportsChannelListing>, filter: String, hasConfirmedResults: Boolean) =
        if (!hasConfirmedResults && filter != "All Sports") channels.asSequence().filter { it.sport == "Other Sports" }.take(50).toList() else emptyList()

    /**
     * League filters map to their sport, so "NBA" selects "Basketball" channels. Those come first,
     * then "Other Sports" channels, deduplicated by id and capped at 80. If both are empty, the
     * first 40 input channels are returned.
     */
    fun fallbackChannels(channels: List<SportsChannelListing>, filter: String, hasConfirmedResults: Boolean) =
        if (hasConfirmedResults || filter == "All Sports") emptyList()
        else (channels.filter { it.sport == when(filter){"Premier League","La Liga","Serie A","Champions League","Europa League"->"Football" "NBA"->"Basketball" "NFL"->"American Football" else->filter}} + channels.filter { it.sport == "Other Sports" }).distinctBy { it.channel.id }.take(80).ifEmpty { channels.take(40) }

    // Classifies channels by their title and category name, without guide data.
    fun sportsChannels(channels: List<TvChannel>, categories: List<TvCategory>): List<SportsChannelListing> {
        val names = categories.associate { it.id to it.name }
        return channels.mapNotNull { ch ->
            if (excludedFromSports(ch, names)) return@mapNotNull null
            val cat = names[ch.categoryId].orEmpty()
            val text = "${ch.title} $cat"
            // The category is tried alone first, without generic fallback, so a "Tennis" category
            // beats a title that mentions football. Only the combined text can yield "Other
            // Sports".
            val explicit = classifySport(cat, false) ?: classifySport(text, true) ?: return@mapNotNull null
            // For football, a league named in the channel title replaces the category's league.
            val league = if (explicit.first == "Football") soccerLeague(ch.title) ?: explicit.second else explicit.second
            SportsChannelListing(ch, explicit.first, league)
        }.distinctBy { it.channel.id }.sortedWith(compareBy({ it.sport }, { it.league }, { it.channel.number }))
    }

    /**
     * Times are epoch seconds. The default horizon of 172800 seconds is 48 hours ahead of now.
     */
    fun listings(channels: List<TvChannel>, categories: List<TvCategory>, guide: Map<Int, List<TvProgramme>>, now: Long = System.currentTimeMillis()/1000, horizonSeconds: Long = 172800): List<SportsListing> {
        val names = categories.associate { it.id to it.name }
        val horizon = now + horizonSeconds
        val byId = channels.associateBy { it.id }
        return guide.flatMap { (id, programmes) ->
            val ch = byId[id] ?: return@flatMap emptyList()
            if (excludedFromSports(ch, names)) return@flatMap emptyList()
            val channelText = "${ch.title} ${names[ch.categoryId].orEmpty()}"
            programmes.mapNotNull { p ->
                if (p.endEpoch <= now || p.startEpoch > horizon || noProgramme.matches(p.name.trim())) return@mapNotNull null
                val catSport = names[ch.categoryId]?.let { classifySport(it, false)?.first }
                val cls = classifyProgramme(p, channelText, catSport) ?: return@mapNotNull null
                // Live means started and not yet ended: 900 ≤ 1000 < 1100.
                SportsListing(ch, p, cls.first, cls.second, p.startEpoch <= now && now < p.endEpoch)
            }
        }.distinctBy { Triple(it.channel.id, it.programme.startEpoch, it.programme.name) }
            .sortedWith(compareByDescending<SportsListing>{ it.isLive }.thenBy{ it.programme.startEpoch }.thenBy{ it.channel.number })
    }

    private fun classifyProgramme(p: TvProgramme, channel: String, categorySport: String?): Pair<String,String>? {
        // Blank titles, placeholder titles and replay-style titles are rejected before any sport
        // test.
        val title = p.name.trim(); if (title.isBlank() || noProgramme.matches(title) || notLive.containsMatchIn(title)) return null
        val teams = SportsHubIndex.teams(p)
        // A non-null team pair counts as a fixture even when the title has no versus marker.
        val directVs = teams != null || versus.containsMatchIn(title)
        val footballEvent = footballCoverage.containsMatchIn(title) && !studioCoverage.containsMatchIn(title)
        val exact = classifySport(title, false)
        // Catches titles such as "Premier League Darts", which the soccer words would otherwise
        // call Football.
        if (nonFootballProgramme.containsMatchIn(title) && exact?.first == "Football") return null
        if (exact != null) {
            // Football needs a fixture. "Premier League Review" matches coverage but also studio
            // words and has no versus marker, so it is rejected.
            if (exact.first == "Football" && !directVs && !footballEvent) return null
            // An American football title without a fixture, such as "NFL Countdown", is rejected.
            if (exact.first == "American Football" && !directVs) return null
            return exact
        }
        if (!directVs) return null
        // "Giants vs Jets" becomes NFL. A title that also names a soccer club falls through to the
        // football branch below.
        if (nflTeams.containsMatchIn(title) && !footballTeams.containsMatchIn(title)) return "American Football" to "NFL"
        if (footballTeams.containsMatchIn(title) || (teams != null && (footballTeams.containsMatchIn(teams.first) || footballTeams.containsMatchIn(teams.second)))) {
            // League is taken from the title, then the channel text, then the Sunderland–Leeds
            // pairing, else "Other Football".
            return "Football" to (soccerLeague(title) ?: soccerLeague(channel) ?: if (sunderlandLeeds.containsMatchIn(title)) "Premier League" else "Other Football")
        }
        // There is a team pair but no known club names, so the sport is inferred from the
        // channel's category and text, in this order.
        if (teams != null && !nonFootballProgramme.containsMatchIn(title)) {
            if (categorySport == "Football") return "Football" to (soccerLeague(title) ?: soccerLeague(channel) ?: "Other Football")
            if (americanFootball.containsMatchIn(channel)) return "American Football" to if (has("\\bnfl\\b", channel)) "NFL" else "Other American Football"
            if (has("\\b(nba|basketball|wnba)\\b", channel)) return "Basketball" to if (has("\\bnba\\b", channel)) "NBA" else "Other Basketball"
            if (soccer.containsMatchIn(channel)) return "Football" to (soccerLeague(title) ?: soccerLeague(channel) ?: "Other Football")
        }
        return null
    }

    /**
     * The first matching league wins, so "Premier League v La Liga" gives "Premier League", and
     * "calcio" alone gives "Serie A".
     */
    private fun soccerLeague(t: String) = when {
        has("\\b(premier league|english premier|epl)\\b", t) -> "Premier League"
        has("\\b(la ?liga|primera divisi[oó]n)\\b", t) -> "La Liga"
        has("\\bserie\\s*a\\b|\\bcalcio\\b", t) -> "Serie A"
        has("\\bbundesliga\\b", t) -> "Bundesliga"
        has("\\bligue\\s*1\\b", t) -> "Ligue 1"
        has("\\bmls\\b|major league soccer", t) -> "MLS"
        has("\\b(champions league|liga de campeones|liga dos campe[oõ]es|ucl|uefa cl)\\b", t) -> "Champions League"
        has("\\b(europa league|uel|uefa el)\\b", t) -> "Europa League"
        has("\\bworld cup\\b|\\bfifa\\b", t) -> "World Cup"
        else -> null
    }

    // Maps text to a (sport, league) pair. The generic "Other Sports" result is
    // only returned when allowGenericSports is set.
    private fun classifySport(text: String, allowGenericSports: Boolean): Pair<String, String>? {
        val t = text.lowercase(Locale.ROOT)
        if (americanFootball.containsMatchIn(t)) {
            val league = when {
                has("\\b(nfl|super bowl|superbowl|monday night football|thursday night football|sunday night football)\\b", t) -> "NFL"
                has("\\b(cfl|canadian football)\\b", t) -> "CFL"
                has("\\b(ncaaf|college football)\\b", t) -> "College Football"
                else -> "Other American Football"
            }
            return "American Football" to league
        }
        if (has("\\bwnba\\b", t)) return "Basketball" to "WNBA"
        if (has("\\bnba\\b", t)) return "Basketball" to "NBA"
        if (has("\\beuroleague\\b", t)) return "Basketball" to "EuroLeague"
        if (has("\\bbasketball\\b", t)) return "Basketball" to "Other Basketball"
        // MotoGP and general motorsport are also reported as F1.
        if (has("\\b(formula\\s*(one|1)|f1|grand prix|motogp|motorsport)\\b", t)) return "F1" to "F1"
        if (has("\\b(golf|pga|lpga|ryder cup|masters golf)\\b", t)) return "Golf" to "Golf"
        if (has("\\b(tennis|atp|wta|wimbledon|roland garros)\\b", t)) return "Tennis" to "Tennis"
        if (has("\\b(cricket|ipl|t20|odi|test match)\\b", t)) return "Cricket" to "Cricket"
        if (has("\\b(ufc|mma|boxing|bellator)\\b", t)) return "Combat" to "UFC / Boxing"
        if (has("\\b(baseball|mlb)\\b", t)) return "Baseball" to "MLB"
        if (has("\\b(hockey|nhl)\\b", t)) return "Hockey" to "NHL"
        if (has("\\b(rugby|six nations)\\b", t)) return "Rugby" to "Rugby"
        // Reached only after every other named sport has failed, with the league falling back to
        // "Other Football".
        if (soccer.containsMatchIn(t)) return "Football" to (soccerLeague(t) ?: "Other Football")
        if (allowGenericSports && sportsName.containsMatchIn(t)) return "Other Sports" to "Sports Channel"
        return null
    }
}
