/*
 * Checks the parsing rules under the phone app: M3U text into categories and channels, get.php
 * links into Xtream credentials, and how XtreamClient reads login replies, catalogue numbers and
 * guide times. canned starts a real local HTTP server with fixed replies, while the catalogue test
 * uses TestHosts' provider. Client calls suspend, so the tests run inside runBlocking.
 */
package com.melnorel.tv

import com.sun.net.httpserver.HttpServer
import java.io.BufferedReader
import java.io.StringReader
import java.net.InetSocketAddress
import java.net.URI
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the phone's jobs rest on: M3U parsing, the provider's catalogue and guide formats. */
@RunWith(RobolectricTestRunner::class)
class PhoneRulesTest {
    /** A provider that answers each action (or path) with a fixed body. */
    private fun canned(vararg bodies: Pair<String, String>): String {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val action = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("action=") }?.substringAfter('=')
            val body = (bodies.toMap()[action ?: ex.requestURI.path] ?: "{}").toByteArray()
            // The body length is given up front, so the reply is sent with a fixed length.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    @Test
    fun m3uReadsAttributesGroupsAndLinks() = runBlocking {
        // The text mixes a byte-order mark, header attributes, a group name containing a comma, an
        // empty title, an EXTGRP line, a relative link, a repeated link and an rtmp link.
        val text = "\uFEFF#EXTM3U url-tvg=\"x\"\n" +
            "#EXTINF:-1 tvg-id=\"news.one\" tvg-name=\"News One\" tvg-logo=\"http://img/n.png\" group-title=\"News, World\",News One HD\n" +
            "http://cdn.test/live/1.ts\n" +
            "#EXTINF:-1 tvg-name=\"Fallback Name\",\n#EXTGRP:Kids\nstreams/2.m3u8\n" +
            "#EXTINF:-1,Again\nhttp://cdn.test/live/1.ts\n" +
            "#EXTINF:-1,No group\nrtmp://cdn.test/3\n"
        val catalogue = M3uPlaylist.parse(BufferedReader(StringReader(text)), URI("http://host.test/lists/all.m3u"))
        assertEquals(listOf("News, World", "Kids"), catalogue.categories.map { it.name })
        val (first, second) = catalogue.channels
        assertEquals(listOf("News One HD", "News, World", "http://img/n.png", "news.one", "http://cdn.test/live/1.ts"),
            listOf(first.title, first.categoryId, first.logo, first.epgId, first.directUrl))
        assertEquals(listOf("Fallback Name", "Kids", "http://host.test/lists/streams/2.m3u8"), listOf(second.title, second.categoryId, second.directUrl))
        // Only two channels are expected, so the repeat of the first link and the rtmp link are
        // not kept.
        assertEquals(2, catalogue.channels.size)
        // Text that does not start as an M3U playlist must fail with this message.
        assertEquals("This link did not return an M3U playlist",
            runCatching { M3uPlaylist.parse(BufferedReader(StringReader("<html>\nhttp://x/1\n")), URI("http://h/")) }.exceptionOrNull()?.message)
    }

    @Test
    fun getPhpLinkBecomesXtreamCredentialsAndOtherLinksStayM3u() {
        // Spaces around the link are trimmed, p%40ss+w is read as "p@ss w", and the port stays in
        // the server URL.
        assertEquals(XtreamCredentials("http://host.test:8080", "me", "p@ss w"),
            M3uPlaylist.credentials(" http://host.test:8080/get.php?username=me&password=p%40ss+w&type=m3u_plus&output=ts "))
        // Any other link is kept whole as the server, with empty login fields and the m3u flag
        // set.
        assertEquals(XtreamCredentials("http://host.test/list.m3u?key=1", "", "", true), M3uPlaylist.credentials("http://host.test/list.m3u?key=1"))
        // A get.php link without a password stays an M3U playlist.
        assertTrue(M3uPlaylist.credentials("http://host.test/get.php?username=me").m3u)
    }

    @Test
    fun catalogueNumbersSentAsStringsAreRead() = runBlocking {
        val client = XtreamClient(TestHosts.login())
        assertEquals((101..108).toList(), client.channels().map { it.id })
        // Category ids come back as strings even when the provider sends numbers as strings.
        assertEquals(listOf("1", "1", "1", "2", "2", "3", "3", "4"), client.channels().map { it.categoryId })
        assertEquals(listOf("News", "Sports", "Kids", "Adult 18+"), client.categories().map { it.name })
        assertTrue(client.authenticate().expiryEpochSeconds!! > System.currentTimeMillis() / 1000)
    }

    @Test
    fun loginIsRefusedUnlessAuthorisedAndActive() = runBlocking {
        // Returns the failure message, or null when login succeeds.
        fun refusal(userInfo: String) = runCatching {
            runBlocking { XtreamClient(XtreamCredentials(canned("/player_api.php" to "{\"user_info\":$userInfo}"), "u", "p")).authenticate() }
        }.exceptionOrNull()?.message
        // An auth of "1" with status Banned must fail with the status, while auth 0 is a plain
        // rejection.
        assertEquals("Account status: Banned", refusal("{\"auth\":\"1\",\"status\":\"Banned\"}"))
        assertEquals("Login rejected by provider", refusal("{\"auth\":0}"))
        assertEquals(null, refusal("{\"auth\":1,\"status\":\"active\",\"exp_date\":\"1900000000\"}"))
    }

    @Test
    fun guideTimesAreReadInTheProvidersFormats() = runBlocking {
        val zone = ZoneId.systemDefault()
        // Guide strings without an offset are read in the device's zone, so the expected times use
        // it too.
        fun local(h: Int) = LocalDateTime.of(2030, 5, 1, h, 0).atZone(zone).toEpochSecond()
        // The first entry's stop is in milliseconds and must come back as 1_900_003_600 seconds;
        // the second uses local date strings; the third, whose start equals its end, is not
        // expected in the result.
        val short = """{"epg_listings":[
            {"title":"QQ==","start_timestamp":"1900000000","stop_timestamp":"1900003600000"},
            {"title":"Qg==","start":"2030-05-01 10:00:00","end":"2030-05-01 11:00:00"},
            {"title":"C","start_timestamp":"0","start":"2030-05-01 12:00:00","end":"2030-05-01 12:00:00"}]}"""
        // XMLTV keeps what airs from two hours ago to three days ahead: an hour from now, with an
        // offset, and two hours from now without one (read as UTC).
        val hour = System.currentTimeMillis() / 3_600_000 * 3600 + 3600
        // The Zoned times are written in +02:00 and carry that offset, so they must still read as
        // hour and hour+3600.
        fun xml(at: Long, zone: String) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.ofEpochSecond(at).atZone(ZoneId.of(zone)))
        val xmltv = """<tv><channel id="a.tv"><display-name>A</display-name></channel>
            <programme channel="a.tv" start="${xml(hour, "+02:00")} +0200" stop="${xml(hour + 3600, "+02:00")} +0200"><title>Zoned</title></programme>
            <programme channel="a.tv" start="${xml(hour + 3600, "UTC")}" stop="${xml(hour + 7200, "UTC")}"><title>Plain</title></programme></tv>"""
        val client = XtreamClient(XtreamCredentials(canned("get_short_epg" to short, "/xmltv.php" to xmltv), "u", "p"))
        assertEquals(listOf(Triple("A", 1_900_000_000L, 1_900_003_600L), Triple("B", local(10), local(11))),
            client.epg(7).map { Triple(it.name, it.startEpoch, it.endEpoch) })
        // bulkXmltv links the a.tv guide channel to channel 7 through its epgId.
        val bulk = client.bulkXmltv(listOf(TvChannel(7, "A", "1", "", 1, epgId = "a.tv")))!![7]!!
        assertEquals(listOf(Triple("Zoned", hour, hour + 3600), Triple("Plain", hour + 3600, hour + 7200)), bulk.map { Triple(it.name, it.startEpoch, it.endEpoch) })
    }
}
