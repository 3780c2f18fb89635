/*
 * Derives hex SHA-256 identity strings for playlists and channels so favorites can be matched
 * across installs. M3U playlists hash the trimmed server text as given, while Xtream playlists
 * hash a normalized server address together with the trimmed username. Channels hash the direct
 * URL for M3U or the numeric id otherwise. Each hash starts with a kind tag, so equal input text
 * gives different identities for different kinds.
 */
package com.melnorel.tv

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Stable playlist and channel identity for account-level favorite sync.
 */
object LfxFavoriteSyncIdentity {
    fun playlist(profile: SavedPlaylist): String {
        val credentials = profile.credentials
        return if (credentials.m3u) {
            digest("m3u-playlist", credentials.server.trim())
        } else {
            // Trailing slashes and a trailing /player_api.php in any case are removed, so a server
            // saved with or without that suffix yields the same base.
            var base = credentials.server.trim().trimEnd('/')
            if (base.endsWith("/player_api.php", ignoreCase = true)) {
                base = base.dropLast("/player_api.php".length).trimEnd('/')
            }
            val uri = URI(base)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            // A non-http(s) scheme, a missing host, or embedded user info, query or fragment
            // throws IllegalArgumentException instead of producing an identity.
            require(scheme in setOf("http", "https"))
            require(!uri.host.isNullOrBlank())
            require(uri.userInfo == null && uri.query == null && uri.fragment == null)
            // Default ports collapse to -1, so https with :443 and https with no port hash
            // identically.
            val port = when {
                scheme == "https" && uri.port == 443 -> -1
                scheme == "http" && uri.port == 80 -> -1
                else -> uri.port
            }
            val normalizedUri = URI(
                scheme,
                null,
                uri.host.lowercase(Locale.ROOT),
                port,
                uri.path.orEmpty().trimEnd('/'),
                null,
                null
            )
            digest("xtream-playlist", normalizedUri.toASCIIString(), credentials.username.trim())
        }
    }

    fun channel(profile: SavedPlaylist, channel: TvChannel): String {
        require(channel.id > 0)
        return if (profile.credentials.m3u) {
            // The M3U channel identity is the direct URL exactly as stored, not trimmed.
            require(channel.directUrl.isNotBlank())
            digest("m3u-channel", channel.directUrl)
        } else {
            digest("xtream-channel", channel.id.toString())
        }
    }

    private fun digest(vararg parts: String): String {
        // Each part is prefixed with its UTF-8 byte length and a colon, so ("ab","c") becomes
        // "2:ab1:c" and ("a","bc") becomes "1:a2:bc", keeping different splits apart.
        val joined = parts.joinToString(separator = "") { part ->
            "${part.toByteArray(Charsets.UTF_8).size}:$part"
        }
        // The result is 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(
            joined.toByteArray(Charsets.UTF_8)
        ).joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
