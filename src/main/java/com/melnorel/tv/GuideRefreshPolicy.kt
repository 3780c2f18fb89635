/*
 * Decides when guide data is refetched, using a 24-hour freshness window and a 20-minute retry
 * back-off unless forced, and derives fixed-length cache keys from identifiers.
 */
package com.melnorel.tv

import java.security.MessageDigest

object GuideRefreshPolicy {
    const val CACHE_MS = 24L * 60 * 60 * 1000
    private const val RETRY_MS = 20L * 60 * 1000

    /**
     * The first 12 digest bytes give a 24-character lowercase hex key.
     */
    fun keyFor(id: String): String = MessageDigest
        .getInstance("SHA-256")
        .digest(id.toByteArray(Charsets.UTF_8))
        .take(12)
        .joinToString("") { "%02x".format(it) }

    fun shouldRefresh(now: Long, checked: Long, attempt: Long, forced: Boolean, updateOnStart: Boolean): Boolean {
        if (forced) return true
        if (!updateOnStart) return false
        if (checked > 0L && now - checked in 0 until CACHE_MS) return false
        if (attempt > 0L && now - attempt in 0 until RETRY_MS) return false
        return true
    }

    fun changed(old: List<TvProgramme>?, fresh: List<TvProgramme>): Boolean = old != fresh
}
