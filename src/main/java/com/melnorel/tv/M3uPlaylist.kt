/*
 * Parses M3U channel playlists into categories and channels, and turns a pasted link into
 * credentials. `credentials` splits a get.php link that carries a username and password into a
 * base URL plus login; any other link comes back trimmed, with an empty username and password.
 * `load` downloads the playlist on the IO dispatcher and passes the reader and the post-redirect
 * URL to `parse`. `parse` reads line by line, holding metadata from the latest #EXTINF or #EXTGRP
 * until the next URL line uses it.
 */
package com.melnorel.tv

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object M3uPlaylist {
    data class Catalogue(val categories: List<TvCategory>, val channels: List<TvChannel>)

    fun credentials(input: String): XtreamCredentials {
        val trimmed = input.trim()
        val url = URI(trimmed)
        val scheme = url.scheme?.lowercase(Locale.ROOT)
        require(scheme == "http" || scheme == "https")
        require(!url.host.isNullOrBlank() && url.userInfo == null)
        require(!trimmed.any { it == '\n' || it == '\r' })
        /**
         * Pairs without '=' are dropped, and toMap keeps the last value for a repeated key;
         * "username=a&password=b&x" gives {username=a, password=b}.
         */
        val query = (url.rawQuery.orEmpty()).split('&')
            .mapNotNull {
                val p = it.split('=', limit = 2)
                if (p.size == 2) URLDecoder.decode(p[0], "UTF-8") to URLDecoder.decode(p[1], "UTF-8") else null
            }.toMap()
        if (url.path.orEmpty().endsWith("/get.php", ignoreCase = true) && !query["username"].isNullOrBlank() && !query["password"].isNullOrBlank()) {
            val base = URI(url.scheme, url.authority, url.path.substringBeforeLast('/'), null, null).toString().trimEnd('/')
            return validateCredentials(XtreamCredentials(base, query.getValue("username"), query.getValue("password")))
        }
        return XtreamCredentials(trimmed, "", "", true)
    }

    suspend fun load(url: String): Catalogue = withContext(Dispatchers.IO) {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000; readTimeout = 30_000
            setRequestProperty("Accept", "audio/x-mpegurl,application/vnd.apple.mpegurl,text/plain,*/*")
        }
        try {
            // Any status outside 2xx aborts before the body is read.
            if (connection.responseCode !in 200..299) error("Playlist could not be downloaded")
            // connection.url reflects any redirect, so relative stream lines resolve against the
            // playlist's actual location.
            connection.inputStream.bufferedReader().use { parse(it, connection.url.toURI()) }
        } finally { connection.disconnect() }
    }

    suspend fun parse(reader: BufferedReader, finalUrl: URI): Catalogue {
        val categories = linkedMapOf<String, TvCategory>()
        val channels = mutableListOf<TvChannel>()
        var read = 0
        var headerSeen = false
        // Pending metadata for the next URL line; it is cleared after every non-comment line, so
        // it never carries over to a later stream.
        var name = ""; var category = ""; var logo = ""; var epg = ""
        val seenUrls = mutableSetOf<String>()
        val seenIds = mutableSetOf<Int>()
        val attributes = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")
        while (true) {
            // Checked on each line so that a cancelled coroutine stops a long parse.
            coroutineContext.ensureActive()
            val line = reader.readLine() ?: break
            read += line.length
            // Counted length excludes line terminators; exceeding any limit throws
            // IllegalArgumentException.
            require(read <= 50_000_000 && line.length <= 65_536 && channels.size < 35_000) { "M3U playlist is too large" }
            val value = line.trim().trimStart('\uFEFF')
            if (value.startsWith("#EXT-X-TARGETDURATION")) throw IllegalArgumentException("Enter a channel playlist rather than a single HLS stream")
            if (value.isEmpty()) continue
            // The first non-empty line must be the playlist header.
            if (!headerSeen) {
                require(value.startsWith("#EXTM3U")) { "This link did not return an M3U playlist" }
                headerSeen = true
                continue
            }
            when {
                value.startsWith("#EXTINF:") -> {
                    val metadata = attributes.findAll(value).associate { it.groupValues[1] to it.groupValues[2] }
                    // Find the comma separating attributes from the title only when it is outside quotes.
                    var quoted = false
                    // For #EXTINF:-1 tvg-name="A,B",News this skips the quoted comma and finds the
                    // one before News.
                    val comma = value.indices.firstOrNull { val ch = value[it]; if (ch == '"') quoted = !quoted; ch == ',' && !quoted }
                    name = comma?.let { value.substring(it + 1).trim() }?.ifBlank { metadata["tvg-name"].orEmpty() } ?: metadata["tvg-name"].orEmpty()
                    logo = metadata["tvg-logo"].orEmpty(); category = metadata["group-title"].orEmpty(); epg = metadata["tvg-id"].orEmpty()
                }
                value.startsWith("#EXTGRP:") -> category = value.substringAfter(':').trim()
                !value.startsWith('#') -> {
                    val streamUrl = runCatching { finalUrl.resolve(value) }.getOrNull()
                    val scheme = streamUrl?.scheme?.lowercase(Locale.ROOT)
                    // Relative paths are resolved first; lines that do not resolve, non-http(s)
                    // URLs and repeated URLs are skipped.
                    if (streamUrl != null && scheme in listOf("http", "https") && !streamUrl.host.isNullOrBlank() && seenUrls.add(streamUrl.toString())) {
                        val hash = MessageDigest.getInstance("SHA-256").digest(streamUrl.toString().toByteArray())
                        // Takes the first four hash bytes big-endian with the top bit masked, so
                        // the id is in 0..Int.MAX_VALUE; 0 becomes 1, and collisions step upward,
                        // wrapping from Int.MAX_VALUE back to 1.
                        var id = (((hash[0].toInt() and 0x7F) shl 24) or ((hash[1].toInt() and 0xFF) shl 16) or ((hash[2].toInt() and 0xFF) shl 8) or (hash[3].toInt() and 0xFF))
                        if (id == 0) id = 1
                        while (!seenIds.add(id)) if (id == Int.MAX_VALUE) { id = 1 } else id++
                        val categoryName = category.ifBlank { "Uncategorised" }
                        categories.putIfAbsent(categoryName, TvCategory(categoryName, categoryName))
                        // The 1-based position in the list is used both as the fallback name and
                        // as the channel number.
                        channels += TvChannel(id, name.ifBlank { "Channel ${channels.size + 1}" }, categoryName, logo, channels.size + 1, epg, streamUrl.toString())
                    }
                    name = ""; category = ""; logo = ""; epg = ""
                }
            }
        }
        // A header alone, or only rejected URLs, still fails here.
        require(headerSeen && channels.isNotEmpty()) { "No playable HTTP channels were found in this playlist" }
        return Catalogue(categories.values.toList(), channels)
    }
}
