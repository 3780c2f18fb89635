/*
 * Wraps an Xtream-style provider API for account checks, live channels, programme guides, movies
 * and series, and answers live lists from a cached M3uPlaylist catalogue when the credentials mark
 * an M3U source. Each API call builds a player_api.php URL through apiUrl from the login pair and
 * an action. Short answers are read whole by request and parsed with JSONObject, while long lists
 * are streamed element by element by catalogue into typed values through a parse lambda. Guide
 * data comes per stream from epgChecked or epgFast through parseEpg, or for many channels at once
 * from bulkXmltv, which streams the XMLTV feed.
 */
package com.melnorel.tv

import android.util.JsonReader
import android.util.JsonToken
import android.util.Xml
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

fun validateCredentials(credentials: XtreamCredentials): XtreamCredentials {
    if (credentials.m3u) return M3uPlaylist.credentials(credentials.server)
    val server = credentials.server.trim().let {
        if (it.endsWith("/player_api.php", ignoreCase = true)) it.dropLast(15) else it
    }
    val uri = runCatching { URI(server) }.getOrNull()
    require(uri != null && uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank()) {
        "Enter a server address beginning with https:// or http://"
    }
    require(uri.userInfo == null && uri.query == null && uri.fragment == null) { "Enter the server address only" }
    require(credentials.username.isNotBlank() && credentials.password.isNotBlank()) { "Enter your username and password" }
    return credentials.copy(server = server, username = credentials.username.trim())
}

/**
 * Bound to one credentials value; its m3u flag decides on every call whether the provider API is
 * contacted or the M3U catalogue is used, and several methods return empty, null or fixed values
 * for M3U instead of making a request.
 */
class XtreamClient(private val credentials: XtreamCredentials) {
    private val m3uMutex = Mutex()
    /**
     * Filled only after M3uPlaylist.load returns, so a load that throws leaves it null and the
     * next caller retries; it is read and written only under m3uMutex, so concurrent callers wait
     * for one load instead of starting their own.
     */
    private var m3uData: M3uPlaylist.Catalogue? = null

    // Parse an M3U provider once and reuse the result.
    private suspend fun m3uCatalogue(): M3uPlaylist.Catalogue = m3uMutex.withLock {
        m3uData ?: M3uPlaylist.load(credentials.server).also { m3uData = it }
    }

    /**
     * Form-encodes with UTF-8, so a space becomes "+"; used for query values and also for the
     * username, password and episode id placed in stream URL paths.
     */
    private fun encoded(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Parameters keep insertion order: username, password, then action when non-null, then extra,
     * where a key already present is overwritten in place. For example action "get_live_streams"
     * with category_id "5" yields
     * ".../player_api.php?username=u&password=p&action=get_live_streams&category_id=5". A null
     * action leaves only the login pair, which is the request subscription sends to read
     * user_info.
     */
    private fun apiUrl(action: String?, extra: Map<String, String>): URL {
        val params = linkedMapOf("username" to credentials.username, "password" to credentials.password)
        action?.let { params["action"] = it }
        params.putAll(extra)
        val query = params.entries.joinToString("&") { "${encoded(it.key)}=${encoded(it.value)}" }
        return URL("${credentials.server}/player_api.php?$query")
    }

    /**
     * Sends one GET on the IO dispatcher and returns the whole body decoded as UTF-8. A status
     * outside 200..299 or a body longer than 25,000,000 characters throws IllegalStateException,
     * and network errors propagate; the connection is disconnected in every case. Defaults are 12
     * s to connect and 18 s per read; the guide methods pass shorter limits.
     */
    private suspend fun request(
        action: String? = null,
        extra: Map<String, String> = emptyMap(),
        connectTimeoutMs: Int = 12000,
        readTimeoutMs: Int = 18000
    ): String = withContext(Dispatchers.IO) {
        val connection = apiUrl(action, extra).openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.instanceFollowRedirects = true
        try {
            // Reading responseCode is what sends the request, so connection failures surface here,
            // still inside try so finally disconnects.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Provider returned HTTP ${connection.responseCode}")
            }
            connection.inputStream.bufferedReader().use {
                val output = StringBuilder()
                val buffer = CharArray(DEFAULT_BUFFER_SIZE)
                var copied = 0
                while (true) {
                    val count = it.read(buffer)
                    if (count < 0) break
                    copied += count
                    // Bound the size of a provider response held in memory.
                    if (copied > 25_000_000) throw IllegalStateException("Provider response is too large")
                    output.append(buffer, 0, count)
                }
                output.toString()
            }
        } finally {
            connection.disconnect()
        }
    }

    // Stream large Xtream catalogues object-by-object instead of loading the whole JSON array.
    private suspend fun <T : Any> catalogue(
        action: String,
        categoryId: String? = null,
        maxItems: Int = 18000,
        parse: (JSONObject) -> T?
    ): List<T> = withContext(Dispatchers.IO) {
        // M3U sources have no API catalogue, so movie, series and their category lists come back
        // empty; live categories and channels are answered from the M3U catalogue before reaching
        // here.
        if (credentials.m3u) return@withContext emptyList()
        val extra = categoryId?.let { mapOf("category_id" to it) } ?: emptyMap()
        val connection = apiUrl(action, extra).openConnection() as HttpURLConnection
        connection.connectTimeout = 12000
        // The read timeout limits each wait for data, not the whole transfer, so a long list that
        // keeps arriving is not cut off by it.
        connection.readTimeout = 45000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.instanceFollowRedirects = true
        try {
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Provider returned HTTP ${connection.responseCode} for $action")
            }
            val results = ArrayList<T>()
            connection.inputStream.buffered().use { input ->
                JsonReader(input.reader()).use { reader ->
                    // Lenient mode tolerates slightly malformed provider JSON.
                    reader.isLenient = true
                    // A body whose top level is not an array, such as an error object, throws
                    // IllegalStateException naming the action.
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                        throw IllegalStateException("Provider did not return a catalogue list for $action")
                    }
                    reader.beginArray()
                    // maxItems counts only items that parse kept, so rejected objects do not use
                    // up the limit; once it is reached the rest of the array is left unread and
                    // the connection is closed in finally. With searchVod's 200, the scan runs
                    // until 200 matches are found or the list ends.
                    while (reader.hasNext() && results.size < maxItems) {
                        // Checked per element so a cancelled caller stops the stream between
                        // objects with CancellationException instead of reading to the end.
                        coroutineContext.ensureActive()
                        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                            reader.skipValue()
                            continue
                        }
                        // Each object is rebuilt flat: strings and numbers are both stored as
                        // strings, booleans as booleans, and nulls, arrays and nested objects are
                        // dropped. Parse lambdas therefore see no nested values, and their optInt
                        // calls read numbers back from these strings.
                        val item = JSONObject()
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val name = reader.nextName()
                            when (reader.peek()) {
                                JsonToken.STRING, JsonToken.NUMBER -> item.put(name, reader.nextString())
                                JsonToken.BOOLEAN -> item.put(name, reader.nextBoolean())
                                // JSONObject.put(name, null) deliberately removes the attribute.
                                JsonToken.NULL -> reader.nextNull()
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        // A null from parse discards the item; kept items stay in provider order.
                        parse(item)?.let(results::add)
                    }
                }
            }
            results
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For M3U a fixed authorized subscription labelled "M3U playlist" with no expiry is returned
     * without any request. Otherwise the bare login request is parsed; a body that is not a JSON
     * object throws JSONException, and one without user_info throws IllegalStateException.
     */
    suspend fun subscription(): XtreamSubscription {
        if (credentials.m3u) return XtreamSubscription(true, "M3U playlist", null, false, false)
        val root = JSONObject(request())
        val user = root.optJSONObject("user_info")
            ?: throw IllegalStateException("Invalid Xtream response")
        return XtreamSubscription.fromUserInfo(user)
    }

    /**
     * Throws IllegalStateException via error when auth is not "1" or when status is non-blank and
     * not "Active" in any letter case; a blank status is accepted. For M3U the playlist load is
     * the only check, and whatever it throws propagates.
     */
    suspend fun authenticate(): XtreamSubscription {
        if (credentials.m3u) {
            // Loading the playlist verifies an M3U source.
            m3uCatalogue()
            return subscription()
        }
        val subscription = subscription()
        if (!subscription.authorized) error("Login rejected by provider")
        if (subscription.status.isNotBlank() &&
            !subscription.status.equals("Active", ignoreCase = true)
        ) {
            error("Account status: ${subscription.status}")
        }
        return subscription
    }

    suspend fun categories(): List<TvCategory> {
        if (credentials.m3u) return m3uCatalogue().categories
        // Items without category_id are dropped and a missing name becomes "Other"; up to 30000
        // are read.
        return catalogue("get_live_categories", maxItems = 30000) {
            val id = it.optString("category_id")
            if (id.isBlank()) null
            else TvCategory(id, it.optString("category_name", "Other"))
        }
    }

    suspend fun channels(): List<TvChannel> {
        if (credentials.m3u) return m3uCatalogue().channels
        // Results are sorted by num, with a missing num read as Int.MAX_VALUE so unnumbered
        // channels go last, then by lowercased title. Example: (3,"b"), (3,"A"), (none,"Z") come
        // out as "A", "b", "Z". M3U channels are returned in the catalogue's own order.
        return catalogue("get_live_streams", maxItems = 35000) {
            // A missing, non-numeric or non-positive stream_id drops the item, so every returned
            // channel has a positive id.
            val id = it.optInt("stream_id", -1)
            if (id <= 0) null
            else TvChannel(
                id = id,
                title = it.optString("name", "Untitled channel"),
                categoryId = it.optString("category_id"),
                logo = it.optString("stream_icon"),
                number = it.optInt("num", Int.MAX_VALUE),
                epgId = it.optString("epg_channel_id")
            )
        }.sortedWith(compareBy({ it.number }, { it.title.lowercase(Locale.ROOT) }))
    }

    // Fetches the provider's whole XMLTV feed in one request and streams it through
    // XmlPullParser. Channels match by epg_channel_id or, without one, by a unique
    // normalized title equal to exactly one XMLTV <display-name>. Returns null when
    // nothing can be matched, the provider answers with an error status or no programme fits.
    suspend fun bulkXmltv(channels: List<TvChannel>): Map<Int, List<TvProgramme>>? =
        withContext(Dispatchers.IO) {
            // M3U sources have no xmltv.php endpoint here, so null is returned without a request.
            if (credentials.m3u) return@withContext null
            // Normalized epg_channel_id -> stream ids.
            val explicitIds = LinkedHashMap<String, MutableList<Int>>()
            // Ids are trimmed and lowercased, the same form the programme channel attribute is put
            // into below, and the literal text "null" counts as no id. Several channels can share
            // one id and all receive the same programmes.
            for (channel in channels) {
                val epgId = channel.epgId.trim().lowercase(Locale.ROOT)
                if (epgId.isNotEmpty() && epgId != "null") {
                    explicitIds.getOrPut(epgId) { ArrayList() }.add(channel.id)
                }
            }
            // Only channels without a usable epg id take part in title matching, so no channel is
            // matched both by its own id and by its title.
            val nameChannels = channels
                .filter { it.epgId.trim().isBlank() || it.epgId.trim().equals("null", true) }
            // A normalized title shared by two or more of these channels is left out, as is a
            // blank one, so byName maps each kept title to exactly one stream id. Example: two
            // channels normalizing to the same title give a count of 2 and neither is matched by
            // name.
            val duplicateNames = nameChannels.groupingBy { SmartEpg.normalizedName(it.title) }.eachCount()
            val byName = nameChannels
                .mapNotNull { channel -> SmartEpg.normalizedName(channel.title).takeIf { it.isNotBlank() && duplicateNames[it] == 1 }?.to(channel.id) }
                .toMap()
            // With nothing to match by id or title, null is returned before any network request.
            if (explicitIds.isEmpty() && byName.isEmpty()) return@withContext null
            // XMLTV <channel id> -> stream ids bound through a display name.
            val xmlChannelToChannels = LinkedHashMap<String, MutableList<Int>>()
            // Normalized name -> XMLTV <channel id> it was bound to.
            val nameToXmlChannel = LinkedHashMap<String, String>()
            // Names claimed by more than one XMLTV channel; they bind to none.
            val nameConflicts = LinkedHashSet<String>()
            // Built by hand because the feed lives at xmltv.php rather than player_api.php; the
            // login pair is encoded the same way apiUrl does.
            val conn = URL("${credentials.server}/xmltv.php?username=${encoded(credentials.username)}&password=${encoded(credentials.password)}")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 14000
            conn.requestMethod = "GET"
            // Requesting gzip by hand means HttpURLConnection no longer decodes it; it is
            // decoded below.
            conn.setRequestProperty("Accept", "application/xml, text/xml")
            conn.setRequestProperty("Accept-Encoding", "gzip")
            conn.instanceFollowRedirects = true
            try {
                // An error status yields null rather than an exception; finally still disconnects.
                if (conn.responseCode !in 200..299) return@withContext null
                val result = LinkedHashMap<Int, MutableList<TvProgramme>>()
                // A fresh pull parser and fresh SimpleDateFormat instances, which are not
                // thread-safe, are made per call, so nothing is shared between calls.
                val parser = Xml.newPullParser()
                // XMLTV timestamps normally carry an offset ("+0100"); without one they are
                // read as UTC. Unparsable timestamps become 0.
                val zoned = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply {
                    // Strict parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over, so such a timestamp becomes 0 rather than a shifted time.
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                val plain = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // contentEncoding may be null; Kotlin's nullable equals then returns false and the
                // raw stream is used.
                val stream: InputStream = if (conn.contentEncoding.equals("gzip", true)) {
                    GZIPInputStream(conn.inputStream)
                } else {
                    conn.inputStream
                }
                stream.buffered().use { input ->
                    parser.setInput(input, "UTF-8")
                    var eventType = parser.eventType
                    // State for a single pass: displayNames, xmlChannelId and readingChannel
                    // describe the channel element being read, while start, stop, title, desc,
                    // icon, targetIds and inside describe the current programme; inside decides
                    // whether child tags are captured and whether the closing tag emits a
                    // programme.
                    var displayNames = LinkedHashSet<String>()
                    val now = System.currentTimeMillis() / 1000
                    // Window: 2 h back, 72 h ahead.
                    val windowStart = now - 7200
                    // Example: with now = 100000 the window runs from 92800 to 359200 seconds; a
                    // programme from 90000 to 93000 is kept because it ends after windowStart, one
                    // from 90000 to 92000 is not.
                    val windowEnd = now + 72 * 3600
                    var start = 0L
                    var stop = 0L
                    var xmlChannelId = ""
                    var desc = ""
                    var icon = ""
                    var title = ""
                    var total = 0
                    var readingChannel = false
                    var inside = false
                    var targetIds: List<Int>? = null
                    // total counts every programme start tag, matched or not, so parsing stops
                    // after 500,000 of them even if the document continues.
                    while (eventType != XmlPullParser.END_DOCUMENT && total < 500_000) {
                        when (eventType) {
                            XmlPullParser.START_TAG -> when (parser.name) {
                                "programme" -> {
                                    total++
                                    val channelId = parser.getAttributeValue(null, "channel").orEmpty()
                                        .trim().lowercase(Locale.ROOT)
                                    // A programme reaches streams bound by explicit epg id and
                                    // streams bound through a display name; distinct removes
                                    // repeats and an empty union becomes null. Only channel
                                    // elements already passed have name bindings, so a programme
                                    // that precedes its channel element matches by explicit id
                                    // alone.
                                    targetIds = (explicitIds[channelId].orEmpty() + xmlChannelToChannels[channelId].orEmpty())
                                        .distinct().takeIf { it.isNotEmpty() }
                                    start = xmltvEpoch(parser.getAttributeValue(null, "start"), zoned, plain)
                                    stop = xmltvEpoch(parser.getAttributeValue(null, "stop"), zoned, plain)
                                    // Kept only with a target, a positive duration and an overlap
                                    // with the window: it must end at or after windowStart and
                                    // start before windowEnd.
                                    inside = targetIds != null && stop > start && stop >= windowStart && start < windowEnd
                                    // Cleared here so a programme lacking a title, desc or icon
                                    // does not inherit the previous one's values.
                                    desc = ""; icon = ""; title = ""
                                }
                                "desc" -> if (inside) desc = parser.nextText().trim()
                                "icon" -> if (inside) {
                                    val src = parser.getAttributeValue(null, "src").orEmpty()
                                    // A src without an http or https prefix is stored as an empty
                                    // string.
                                    icon = src.takeIf { it.startsWith("https://") || it.startsWith("http://") }.orEmpty()
                                }
                                "title" -> if (inside) title = parser.nextText().trim()
                                "channel" -> {
                                    // Normalized like the programme channel attribute so the two
                                    // ids compare equal as keys of xmlChannelToChannels.
                                    xmlChannelId = parser.getAttributeValue(null, "id").orEmpty().trim().lowercase(Locale.ROOT)
                                    displayNames = LinkedHashSet()
                                    readingChannel = true
                                }
                                "display-name" -> if (readingChannel) {
                                    // Display names go through the same normalizedName as channel
                                    // titles so they can be looked up in byName; blank results are
                                    // dropped and the set collapses repeats within one channel.
                                    SmartEpg.normalizedName(parser.nextText()).takeIf(String::isNotBlank)?.let(displayNames::add)
                                }
                            }
                            XmlPullParser.END_TAG -> if (parser.name == "channel" && readingChannel) {
                                // A channel binds only when exactly one of its display names is a
                                // matchable title; zero or several matches bind nothing.
                                val named = displayNames.filter { byName.containsKey(it) }
                                if (xmlChannelId.isNotBlank() && named.size == 1) {
                                    val name = named.single()
                                    val previous = nameToXmlChannel[name]
                                    // If the title is already bound to another XMLTV channel it
                                    // becomes a conflict and its stream id is removed from the
                                    // earlier channel's list; nameToXmlChannel keeps the earlier
                                    // id, so any later channel with that title also lands here. A
                                    // repeat of the same channel id falls to the else branch, and
                                    // the duplicate it adds is removed by distinct when programmes
                                    // are matched.
                                    if (previous != null && previous != xmlChannelId) {
                                        // The same name on two XMLTV channels revokes the earlier binding.
                                        nameConflicts.add(name)
                                        xmlChannelToChannels[previous]?.remove(byName.getValue(name))
                                    } else if (name !in nameConflicts) {
                                        nameToXmlChannel[name] = xmlChannelId
                                        xmlChannelToChannels.getOrPut(xmlChannelId) { ArrayList() }.add(byName.getValue(name))
                                    }
                                }
                                // Reset so display-name tags outside a channel element are
                                // ignored.
                                readingChannel = false
                            } else if (parser.name == "programme" && inside) {
                                // A programme with no title is stored as "Untitled programme" and
                                // its description is cut to 500 characters; one TvProgramme
                                // instance is shared by every target stream.
                                val name = title.ifBlank { "Untitled programme" }
                                val programme = TvProgramme(name, start, stop, desc.take(500), eventArtwork = icon)
                                for (targetId in targetIds.orEmpty()) {
                                    val list = result.getOrPut(targetId) { ArrayList() }
                                    // Each stream collects at most 80 programmes in feed order;
                                    // the later sort and cut to 64 work only on these.
                                    if (list.size < 80) list.add(programme)
                                }
                                inside = false
                            }
                        }
                        // Cancellation is checked whenever total is a multiple of 256; since total
                        // grows only on programme tags, this also runs on every event before the
                        // first programme (total 0) and after each 256th one until the next.
                        if (total % 256 == 0) coroutineContext.ensureActive()
                        eventType = parser.next()
                    }
                }
                // Null when no matched programme fell inside the window.
                if (result.isEmpty()) {
                    null
                } else {
                    // Drop exact repeats (same title and start) and keep the earliest 64 per channel.
                    result.mapValues { (_, programmes) ->
                        programmes
                            .distinctBy { it.name to it.startEpoch }
                            .sortedBy(TvProgramme::startEpoch)
                            .take(64)
                    }
                }
            } finally {
                // Runs on every path, including the early null return and any exception.
                conn.disconnect()
            }
        }

    /**
     * Returns epoch seconds, choosing plain for trimmed values of 14 characters or fewer (the
     * digit-only yyyyMMddHHmmss form is exactly 14) and zoned for longer ones, which need a space
     * before the offset. A null or empty value or any parse failure gives 0.
     */
    private fun xmltvEpoch(raw: String?, zoned: java.text.SimpleDateFormat, plain: java.text.SimpleDateFormat) =
        runCatching {
            val value = raw.orEmpty().trim()
            (if (value.length <= 14) plain else zoned).parse(value)?.time?.div(1000)
        }.getOrNull() ?: 0L

    // Tries get_short_epg first and falls back to get_simple_data_table; a failed second
    // request keeps the result of the first. Returns null for M3U sources.
    suspend fun epgChecked(streamId: Int): List<TvProgramme>? {
        if (credentials.m3u) return null
        // Asks for up to 100 listings.
        val params = mapOf("stream_id" to streamId.toString(), "limit" to "100")
        // CancellationException is rethrown so coroutine cancellation is not swallowed; any other
        // failure, such as an HTTP error, a timeout or an unparsable body, becomes null.
        val shortEpg = try {
            parseEpg(request("get_short_epg", params, connectTimeoutMs = 2500, readTimeoutMs = 4_500))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Only a non-empty short guide returns early; an empty one still triggers the fallback
        // request.
        if (shortEpg?.isNotEmpty() == true) return shortEpg
        val simpleEpg = try {
            parseEpg(request("get_simple_data_table", mapOf("stream_id" to streamId.toString()), connectTimeoutMs = 2500, readTimeoutMs = 4_500))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // The fallback wins whenever it parsed, even as an empty list; otherwise the short result
        // is returned. Example: short gives an empty list and the fallback times out, so the empty
        // list is returned; null comes only when both requests failed.
        return simpleEpg ?: shortEpg
    }

    // Latency-bounded fetch with short timeouts; returns an empty list on failure.
    suspend fun epgFast(streamId: Int): List<TvProgramme> = try {
        // Asks for 30 listings with 1 s connect and 1.6 s read limits, and makes no fallback
        // request.
        parseEpg(request(
            "get_short_epg", mapOf("stream_id" to streamId.toString(), "limit" to "30"),
            connectTimeoutMs = 1000, readTimeoutMs = 1_600
        ))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Null from epgChecked, for M3U or when both requests failed, becomes an empty list.
     */
    suspend fun epg(streamId: Int): List<TvProgramme> = epgChecked(streamId).orEmpty()

    /**
     * Reads "epg_listings", else "listings"; with neither the result is empty. An entry is dropped
     * when it is not an object, lacks a positive start or end, or ends at or before its start.
     * Repeats with the same start and title keep their first occurrence, and the list is sorted by
     * start. A body that is not a JSON object throws JSONException, which the epg callers catch.
     */
    private fun parseEpg(response: String): List<TvProgramme> {
        val root = JSONObject(response)
        val listings = root.optJSONArray("epg_listings")
            ?: root.optJSONArray("listings")
            ?: return emptyList()
        return (0 until listings.length()).mapNotNull { index ->
            val program = listings.optJSONObject(index) ?: return@mapNotNull null
            val start = parseEpgTime(program, "start_timestamp", "start") ?: return@mapNotNull null
            // Each time tries its keys in order, here "stop_timestamp", then "end", then "stop".
            val end = parseEpgTime(program, "stop_timestamp", "end", "stop") ?: return@mapNotNull null
            if (end <= start) return@mapNotNull null
            // Title and description may arrive Base64-encoded and are decoded only when that
            // yields clean text.
            val title = decodeMaybeBase64(program.optString("title"))
                .ifBlank { "Untitled programme" }
            val description = decodeMaybeBase64(program.optString("description"))
            TvProgramme(
                name = title,
                startEpoch = start,
                endEpoch = end,
                description = description,
                homeTeam = epgTeamName(program, "home_team", "homeTeam", "home_name", "team1", "strHomeTeam"),
                awayTeam = epgTeamName(program, "away_team", "awayTeam", "away_name", "team2", "strAwayTeam"),
                homeBadge = epgArtwork(program, "home_team_logo", "home_logo", "home_badge", "home_team_badge", "team1_logo", "team1_icon", "homeTeamLogo", "strHomeTeamBadge"),
                awayBadge = epgArtwork(program, "away_team_logo", "away_logo", "away_badge", "away_team_badge", "team2_logo", "team2_icon", "awayTeamLogo", "strAwayTeamBadge"),
                eventArtwork = epgArtwork(program, "event_icon", "event_image", "programme_icon", "program_icon", "epg_image", "image_url", "poster", "cover")
            )
        }.distinctBy { it.startEpoch to it.name }.sortedBy { it.startEpoch }
    }

    // Artwork must be an http(s) URL of 8 to 1000 characters. Team logos fall back to the
    // nested home/away team object.
    private fun epgArtwork(program: JSONObject, vararg names: String): String {
        for (name in names) {
            // A key may hold a nested object, whose first non-blank logo-like field other than the
            // text "null" is used; any other value is read as a string.
            val value = when (val raw = program.opt(name)) {
                is JSONObject ->
                    listOf("logo", "badge", "icon", "image", "strBadge", "url").firstNotNullOfOrNull {
                        raw.optString(it).trim().takeIf(String::isNotBlank)?.takeUnless { url -> url == "null" }
                    }.orEmpty()
                else -> program.optString(name).trim()
            }
            // The first key whose value is an http(s) URL of 8 to 1000 characters wins; the scheme
            // check ignores letter case.
            if (value.length in 8..1_000 && (value.startsWith("https://", true) || value.startsWith("http://", true))) return value
        }
        // The nested fallback is chosen from the key names passed: any containing "home" or
        // "team1" selects the home team object, otherwise any containing "away" or "team2" selects
        // the away one; the event artwork keys contain neither, so event artwork has no fallback.
        val nested = when {
            names.any { it.contains("home") || it.contains("team1") } -> listOf("home_team", "homeTeam")
            names.any { it.contains("away") || it.contains("team2") } -> listOf("away_team", "awayTeam")
            else -> emptyList()
        }
        for (key in nested) {
            val team = program.optJSONObject(key) ?: continue
            // This fallback tries a shorter key list without "url", and its length check alone
            // rejects the text "null".
            listOf("logo", "badge", "icon", "strBadge", "image").firstNotNullOfOrNull {
                team.optString(it).trim().takeIf { url -> url.length in 8..1_000 && (url.startsWith("https://", true) || url.startsWith("http://", true)) }
            }?.let { return it }
        }
        return ""
    }

    /**
     * Returns the first non-blank value among the keys, skipping the text "null"; a nested object
     * contributes its name, team_name, strTeam or title field. Values are cut to 80 characters,
     * and "" means no team was found.
     */
    private fun epgTeamName(program: JSONObject, vararg names: String): String {
        for (name in names) {
            val raw = program.opt(name)
            val value = if (raw is JSONObject) listOf("name", "team_name", "strTeam", "title").firstNotNullOfOrNull {
                raw.optString(it).trim().takeIf(String::isNotBlank)?.takeUnless { value -> value == "null" }
            }.orEmpty() else program.optString(name).trim()
            if (value.isNotBlank() && value != "null") return value.take(80)
        }
        return ""
    }

    // Accepts Unix seconds, milliseconds or a "yyyy-MM-dd HH:mm:ss" date string.
    private fun parseEpgTime(program: JSONObject, vararg names: String): Long? {
        for (name in names) {
            val raw = program.optString(name).trim()
            // A positive number above 99,999,999,999 is taken as milliseconds and divided by 1000,
            // e.g. 1,700,000,000,000 becomes 1,700,000,000; smaller positive numbers are seconds.
            // Zero or negative numbers end up trying the next key.
            raw.toLongOrNull()?.takeIf { it > 0L }?.let {
                return if (it > 99_999_999_999L) it / 1000L else it
            }
            if (raw.isNotBlank()) {
                runCatching {
                    // The date string is read in the device's default time zone, since this
                    // formatter sets none, and a non-positive result also moves on to the next
                    // key; null means no key gave a usable time.
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .parse(raw)?.time?.div(1000L)
                }.getOrNull()?.takeIf { it > 0L }?.let { return it }
            }
        }
        return null
    }

    // Only "ts" is kept; every other extension becomes m3u8.
    fun streamUrl(streamId: Int, extension: String) =
        if (credentials.m3u) throw IllegalArgumentException("M3U playback needs the channel’s original stream link")
        else "${credentials.server}/live/${encoded(credentials.username)}/${encoded(credentials.password)}/$streamId.${if (extension == "ts") "ts" else "m3u8"}"

    /**
     * M3U channels play their own directUrl and a blank one throws IllegalStateException;
     * otherwise the URL is built from the stream id, where "ts" stays and any other extension
     * becomes m3u8.
     */
    fun streamUrl(channel: TvChannel, extension: String): String {
        if (credentials.m3u) {
            return channel.directUrl.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Update this M3U playlist before playing")
        }
        return streamUrl(channel.id, extension)
    }

    /**
     * Items without category_id are dropped and a missing name becomes "Movies"; for M3U the list
     * is empty.
     */
    suspend fun vodCategories() = catalogue("get_vod_categories", maxItems = 30000) {
        val id = it.optString("category_id")
        if (id.isBlank()) null
        else TvCategory(id, it.optString("category_name", "Movies"))
    }

    /**
     * Same rules as vodCategories, with "Series" as the default name.
     */
    suspend fun seriesCategories() = catalogue("get_series_categories", maxItems = 30000) {
        val id = it.optString("category_id")
        if (id.isBlank()) null
        else TvCategory(id, it.optString("category_name", "Series"))
    }

    // Prefers "added" and falls back to "last_modified", never below 0.
    private fun providerAddedAt(item: JSONObject) = item.optLong("added")
        .takeIf { it > 0L }
        ?: item.optLong("last_modified").coerceAtLeast(0L)

    /**
     * A null categoryId sends no category_id, so the whole list is read up to limit; extension
     * falls back to "mp4" when missing or blank.
     */
    suspend fun movies(categoryId: String?, limit: Int = 18_000) =
        catalogue("get_vod_streams", categoryId, limit) {
            val id = it.optInt("stream_id", -1)
            if (id <= 0) null
            else VodTitle(
                id = id, name = it.optString("name", "Untitled movie"),
                categoryId = it.optString("category_id"), poster = it.optString("stream_icon"),
                extension = it.optString("container_extension", "mp4").ifBlank { "mp4" },
                year = it.optString("year"), kind = "movie",
                addedAt = providerAddedAt(it)
            )
        }

    /**
     * Ids come from series_id, the poster from cover, and the year from the first four characters
     * of releaseDate.
     */
    suspend fun series(categoryId: String?, limit: Int = 18_000) =
        catalogue("get_series", categoryId, limit) {
            val id = it.optInt("series_id", -1)
            if (id <= 0) null
            else VodTitle(
                id = id, name = it.optString("name", "Untitled series"),
                categoryId = it.optString("category_id"), poster = it.optString("cover"),
                year = it.optString("releaseDate").take(4), kind = "series",
                addedAt = providerAddedAt(it)
            )
        }

    // One catalogue pass filtered by the search tokens, capped at 200 matches.
    suspend fun searchVod(query: String, kind: String): List<VodTitle> {
        // Any kind other than "movie" or "series" throws IllegalArgumentException.
        require(kind == "movie" || kind == "series")
        val needles = VodSearch.tokens(query)
        // A query with no tokens returns empty without a request.
        if (needles.isEmpty()) return emptyList()
        val action = if (kind == "movie") "get_vod_streams" else "get_series"
        // The whole list is scanned without a category; non-matching titles return null from
        // parse, so the 200 cap counts matches only. The year falls back to the first four
        // characters of releaseDate.
        return catalogue(action, maxItems = 200) {
            val id = it.optInt(if (kind == "movie") "stream_id" else "series_id", -1)
            if (id <= 0) return@catalogue null
            VodTitle(
                id = id,
                name = it.optString("name", "Untitled"),
                categoryId = it.optString("category_id"),
                poster = it.optString(if (kind == "movie") "stream_icon" else "cover"),
                extension = it.optString("container_extension", "mp4")
                    .ifBlank { "mp4" },
                year = it.optString("year").ifBlank { it.optString("releaseDate").take(4) },
                kind = kind,
                addedAt = providerAddedAt(it)
            ).takeIf { title -> VodSearch.matches(title, needles) }
        }
    }

    /**
     * Series use get_series_info with series_id, every other kind uses get_vod_info with vod_id.
     * Fields are read from the "info" object, or from the root when it is missing.
     */
    suspend fun vodMetadata(item: VodTitle): VodMetadata {
        val action = if (item.kind == "series") "get_series_info" else "get_vod_info"
        val idName = if (item.kind == "series") "series_id" else "vod_id"
        val root = JSONObject(request(action, mapOf(idName to item.id.toString())))
        val info = root.optJSONObject("info") ?: root
        val movieData = root.optJSONObject("movie_data")
        // For each name in order the info value is tried, then movie_data's; blank values and the
        // text "null" are skipped and the first hit wins, else "". Example: an empty info.plot
        // with movie_data.plot "x" gives "x" before "description" is tried.
        fun field(vararg names: String): String = names.firstNotNullOfOrNull {
            info.optString(it).takeIf(String::isNotBlank)?.takeIf { value -> value != "null" }
                ?: movieData?.optString(it).takeIf { value -> !value.isNullOrBlank() && value != "null" }
        }.orEmpty()
        // The year is cut to 10 characters.
        return VodMetadata(
            description = field("plot", "description", "overview", "storyline"),
            genre = field("genre", "genres"),
            duration = field("duration", "runtime"),
            rating = field("rating", "rating_5based"),
            year = field("releasedate", "releaseDate", "year").take(10),
            cast = field("cast", "actors"),
            director = field("director")
        )
    }

    /**
     * "episodes" is an object keyed by season; a non-numeric key becomes season 0 and non-array
     * values are skipped. Episodes without an id are skipped; the title defaults to "Episode n"
     * and the number to n, where n is the position in the season array plus one. Description,
     * thumbnail and duration prefer the nested info object, then top-level fields.
     */
    suspend fun episodes(seriesId: Int): List<VodEpisode> {
        val root = JSONObject(request("get_series_info", mapOf("series_id" to seriesId.toString())))
        val grouped = root.optJSONObject("episodes") ?: return emptyList()
        val result = mutableListOf<VodEpisode>()
        val seasons = grouped.keys()
        while (seasons.hasNext()) {
            val seasonName = seasons.next()
            val season = seasonName.toIntOrNull() ?: 0
            val list = grouped.optJSONArray(seasonName) ?: continue
            for (index in 0 until list.length()) {
                val item = list.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                result.add(VodEpisode(
                    id = id,
                    title = item.optString("title").ifBlank { "Episode ${index + 1}" },
                    season = season, number = item.optInt("episode_num", index + 1),
                    extension = item.optString("container_extension", "mp4").ifBlank { "mp4" },
                    description = item.optJSONObject("info")?.optString("plot")
                        .orEmpty().ifBlank { item.optString("plot") },
                    thumbnail = item.optJSONObject("info")?.optString("movie_image")
                        .orEmpty().ifBlank { item.optJSONObject("info")?.optString("cover_big").orEmpty() }
                        .ifBlank { item.optString("movie_image") }
                        .ifBlank { item.optString("cover") },
                    duration = item.optJSONObject("info")?.optString("duration")
                        .orEmpty().ifBlank { item.optString("duration") }
                ))
            }
        }
        return result.sortedWith(EpisodeIdComparator(EpisodeNumberComparator(EpisodeSeasonComparator())))
    }

    /**
     * Lowercases and drops one leading dot, so ".MKV" becomes "mkv"; anything outside the listed
     * containers, such as "flv", becomes "mp4".
     */
    private fun videoExtension(raw: String): String {
        val value = raw.lowercase(Locale.ROOT).removePrefix(".")
        return value.takeIf { it in setOf("mp4", "mkv", "avi", "ts", "m3u8", "mov", "webm") } ?: "mp4"
    }

    /**
     * Movies put their numeric id straight into the path.
     */
    fun vodStreamUrl(item: VodTitle) = "${credentials.server}/movie/${encoded(credentials.username)}/${encoded(credentials.password)}/${item.id}.${videoExtension(item.extension)}"
    /**
     * Episode ids are strings and are encoded like the login pair.
     */
    fun episodeStreamUrl(item: VodEpisode) = "${credentials.server}/series/${encoded(credentials.username)}/${encoded(credentials.password)}/${encoded(item.id)}.${videoExtension(item.extension)}"

    private fun <T> parseArray(json: String, parse: (JSONObject) -> T?): List<T> {
        val array = JSONArray(json)
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let(parse)
        }
    }

    // Programme titles may be plain text or Base64. The raw value is kept when decoding
    // fails or the decoded text contains U+FFFD or NUL characters.
    private fun decodeMaybeBase64(value: String): String {
        if (value.isBlank()) return ""
        return try {
            // Characters outside the Base64 alphabet throw IllegalArgumentException and the raw
            // value is returned. Plain titles that happen to be valid Base64 are also decoded, and
            // stay decoded only when the bytes form UTF-8 without replacement or NUL characters.
            val bytes = android.util.Base64.decode(value, android.util.Base64.DEFAULT)
            val decoded = String(bytes, StandardCharsets.UTF_8)
            if ('\uFFFD' in decoded || decoded.any { it.code == 0 }) value else decoded
        } catch (_: IllegalArgumentException) {
            value
        }
    }
}
