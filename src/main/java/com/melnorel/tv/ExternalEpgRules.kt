/*
 * Validates user-entered XMLTV addresses and decides when external guide data may fill in for a
 * channel.
 */
package com.melnorel.tv

import java.net.URI

object ExternalEpgRules {
    fun validUrl(raw: String): String {
        val value = raw.trim()
        // After trimming, the value must be 8 to 4096 characters with no whitespace.
        require(value.length in 8..4096 && value.none(Char::isWhitespace)) {
            "Enter a complete XMLTV address without spaces"
        }
        val uri = runCatching { URI(value) }.getOrNull()
        // A parse failure leaves uri null and fails here; otherwise only http or https with a
        // host, no user info and no fragment is accepted.
        require(
            uri?.scheme?.lowercase() in setOf("http", "https") &&
                !uri?.host.isNullOrBlank() &&
                uri?.userInfo == null &&
                uri?.fragment == null,
        ) { "Enter a valid http:// or https:// XMLTV URL" }
        return value
    }

    fun usable(
        current: List<TvProgramme>?,
        nowSeconds: Long,
    ) = current.orEmpty().any { it.endEpoch > nowSeconds }

    fun addOnlyMissing(
        existing: Map<Int, List<TvProgramme>>,
        supplement: Map<Int, List<TvProgramme>>,
        nowSeconds: Long,
    ): Map<Int, List<TvProgramme>> = buildMap {
        // A channel is added only if its supplement has a programme ending after now and the
        // existing data has none; existing entries are never copied.
        supplement.forEach { (id, programmes) ->
            if (programmes.any { it.endEpoch > nowSeconds } &&
                !usable(existing[id], nowSeconds)
            ) {
                put(id, programmes)
            }
        }
    }
}
