package com.melnorel.tv

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The client of the app's account server: POST {LFX_LICENSE_URL}/{action} with a JSON body, the
 * session token as a bearer token; a reply outside 2xx becomes an LfxAccountError with the server's
 * "error" text.
 */
object LfxAccountApi {
    /** The build's -Dlfx.license.url; tests point it at the account stand-in. */
    internal var baseUrl = BuildConfig.LFX_LICENSE_URL

    fun request(action: String, token: String, body: JSONObject): JSONObject {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isBlank()) throw LfxAccountError(0, "The account service is not configured in this build.")
        val connection = URL("$base/$action").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (status !in 200..299) {
                throw LfxAccountError(status, json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Account server error ($status)")
            }
            return json ?: throw LfxAccountError(status, "The account server sent an unreadable reply.")
        } finally {
            connection.disconnect()
        }
    }
}
