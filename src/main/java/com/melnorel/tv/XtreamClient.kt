package com.melnorel.tv

import java.net.URI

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
