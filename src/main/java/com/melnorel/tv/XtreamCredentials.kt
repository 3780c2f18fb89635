/*
 * Holds a provider server, its login pair and whether the server is an M3U playlist link.
 */
package com.melnorel.tv

data class XtreamCredentials(
    val server: String,
    val username: String,
    val password: String,
    val m3u: Boolean = false
) {
    override fun toString(): String =
        "XtreamCredentials(server=" + server + ", username=" + username + ", password=" + password + "" + m3u + ")"
}
