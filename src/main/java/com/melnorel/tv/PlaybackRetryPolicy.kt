/*
 * Counts playback retries with a growing backoff and clears the count once playback has stayed
 * ready long enough. Callers report ready and not-ready moments, and each not-ready report
 * restarts the ready clock.
 */
package com.melnorel.tv

class PlaybackRetryPolicy(
    private val stallTimeoutMs: Long = 18_000L,
    private val resetAfterReadyMs: Long = 60_000L,
    private val maxRetries: Int = 3,
) {
    private var readySince: Long? = null
    private var retries = 0

    fun onReady(nowMs: Long) {
        if (readySince == null) readySince = nowMs
        // With the 60 s default, ready reported at 10,000 ms and again at 70,000 ms clears the
        // retries.
        if (nowMs - readySince!! >= resetAfterReadyMs) retries = 0
    }

    fun onNotReady() {
        readySince = null
    }

    fun nextDelayMs(): Long? {
        if (retries >= maxRetries) return null
        // Delays run 750, 2,000 and 5,000 ms; the fourth call returns null.
        val delay = listOf(750L, 2_000L, 5_000L)[retries.coerceAtMost(2)]
        retries++
        return delay.coerceAtLeast(750L)
    }

    /**
     * Stalled only while the player wants to play and has buffered for at least 18 s by default.
     */
    fun isStalled(bufferingSinceMs: Long?, nowMs: Long, playWhenReady: Boolean): Boolean =
        playWhenReady && bufferingSinceMs != null && nowMs - bufferingSinceMs >= stallTimeoutMs

    fun reset() {
        retries = 0
        readySince = null
    }

    fun attemptsUsed(): Int = retries
}
