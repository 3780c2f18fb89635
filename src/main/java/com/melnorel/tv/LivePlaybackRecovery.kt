/*
 * Watches an ExoPlayer through listener callbacks and restarts the current item when a live stream
 * is lost. The callbacks record buffering start times and set a retry deadline. tick must be
 * called repeatedly by the owner. It detects frozen playback and stalled buffering, and it
 * restarts the player once the deadline passes. When the policy yields no further delay, or an
 * error is not retryable, exhausted latches and stops all automatic action until resetForUserRetry
 * or restartManually runs. attach must come before events are expected, and detach stops them.
 */
package com.melnorel.tv

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Converts transient live-stream loss into a bounded automatic reconnect and keeps a clear manual
 * fallback.
 */
class LivePlaybackRecovery(private val player: ExoPlayer) : Player.Listener {
    /**
     * Owns the attempt count and delays; reset only by resetForUserRetry.
     */
    private val policy = PlaybackRetryPolicy()
    /**
     * Deadline in elapsedRealtime milliseconds for the next restart; null means none is pending.
     */
    private var retryAt: Long? = null
    /**
     * Latched true; only resetForUserRetry clears it.
     */
    private var exhausted = false
    /**
     * Start of the current buffering period, passed to policy.isStalled.
     */
    private var bufferStartedAt: Long? = null
    private var lastProblem: String? = null
    // Watchdog for playback that reports playing while the media position stops advancing.
    private var lastProgressPosition: Long? = null
    private var lastProgressAt: Long? = null
    private var lastProgressSampleAt: Long? = null
    /**
     * Twenty-two seconds without position movement, measured in elapsedRealtime.
     */
    private val frozenPlaybackTimeoutMs: Long = 22_000L

    fun attach() {
        player.addListener(this)
        // Attaching mid-buffer produces no state-change callback for this period, so its start is
        // recorded here.
        if (player.playbackState == Player.STATE_BUFFERING) bufferStartedAt = SystemClock.elapsedRealtime()
    }

    fun detach() { player.removeListener(this) }

    fun resetForUserRetry() {
        exhausted = false; retryAt = null; bufferStartedAt = null; policy.reset(); lastProblem = null
        clearProgressWatchdog()
    }

    private fun clearProgressWatchdog() {
        lastProgressPosition = null; lastProgressAt = null; lastProgressSampleAt = null
    }

    /** Restarts the current item; returns false when nothing is loaded. */
    fun restartManually(): Boolean {
        if (player.mediaItemCount == 0) return false
        resetForUserRetry()
        player.stop(); player.prepare(); player.play()
        return true
    }

    fun attemptsUsed(): Int = policy.attemptsUsed()
    fun lastIssue(): String? = lastProblem
    /**
     * Checks exhausted first, so stopped recovery is reported even while the player is buffering.
     */
    fun recoveryLabel(): String = when {
        exhausted -> "Automatic recovery stopped"
        retryAt != null -> "Retry scheduled"
        player.playbackState == Player.STATE_READY -> "Playing normally"
        player.playbackState == Player.STATE_BUFFERING -> "Monitoring buffer"
        else -> "Standing by"
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val now = SystemClock.elapsedRealtime()
        when (playbackState) {
            // An existing start time is kept, including the one tick sets on restart, so stall
            // time counts from the first buffering moment.
            Player.STATE_BUFFERING -> { clearProgressWatchdog(); policy.onNotReady(); if (bufferStartedAt == null) bufferStartedAt = now }
            Player.STATE_READY -> { clearProgressWatchdog(); bufferStartedAt = null; retryAt = null; policy.onReady(now); lastProblem = null }
            // An end with playWhenReady still set is treated as stream loss on live content and
            // schedules a retry.
            Player.STATE_ENDED -> { clearProgressWatchdog(); policy.onNotReady(); bufferStartedAt = null; if (player.playWhenReady) schedule(now) }
            else -> { clearProgressWatchdog(); policy.onNotReady(); bufferStartedAt = null }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        clearProgressWatchdog()
        // Errors are ignored while paused or after recovery has stopped.
        if (player.playWhenReady && !exhausted) {
            // Walks the cause chain for the first HTTP response-code failure; status stays null
            // when there is none.
            val status = generateSequence<Throwable>(error) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .firstOrNull()?.responseCode
            // Record a readable reason for diagnostics.
            lastProblem = PlaybackDiagnosticsPolicy.errorReason(error.errorCode, status)
            // A non-retryable error latches exhausted at once, with no retry scheduled.
            if (PlaybackErrorPolicy.isRetryable(error.errorCode, status)) schedule(SystemClock.elapsedRealtime()) else exhausted = true
        }
    }

    private fun schedule(nowMs: Long) {
        // Makes repeated calls harmless while a retry is pending.
        if (retryAt != null || exhausted) return
        val delay = policy.nextDelayMs()
        // A null delay means attempts are used up; an earlier, more specific problem text is kept.
        if (delay == null) {
            exhausted = true
            if (lastProblem == null) lastProblem = "Stream did not respond after automatic retries"
        }
        else retryAt = nowMs + delay
    }

    fun tick() {
        // Pausing or exhaustion clears the watchdog, so measurement restarts from scratch on
        // resume.
        if (!player.playWhenReady || exhausted) { clearProgressWatchdog(); return }
        val now = SystemClock.elapsedRealtime()
        // The frozen-time detector only runs in READY.
        if (player.playbackState == Player.STATE_READY) {
            policy.onReady(now)
            if (player.isPlaying && player.mediaItemCount > 0 && player.currentPosition >= 0L) {
                val position = player.currentPosition
                val previous = lastProgressPosition
                // The position counts as advancing only when it moves more than 150 ms forward
                // or more than 1 s back; otherwise the full timeout marks it as frozen.
                if (previous == null || position > previous + 150L || position < previous - 1_000L) {
                    lastProgressPosition = position
                    lastProgressAt = now
                }
                // For example, a position creeping from 10_000 to 10_100 leaves lastProgressAt
                // unchanged, and 22_000 ms of such ticks triggers a retry.
                if (retryAt == null) lastProgressAt?.let {
                    if (now - it >= frozenPlaybackTimeoutMs) {
                        // Reported as playing while the position has not moved: retry, and clear
                        // the watchdog so it cannot schedule twice.
                        lastProblem = "Playback stopped advancing"
                        schedule(now)
                        clearProgressWatchdog()
                    }
                }
                lastProgressSampleAt = now
            } else clearProgressWatchdog()
        } else clearProgressWatchdog()
        // Runs only with no retry pending, and keeps any problem text already recorded.
        if (retryAt == null && player.playbackState == Player.STATE_BUFFERING && policy.isStalled(bufferStartedAt, now, player.playWhenReady)) {
            if (lastProblem == null) lastProblem = "Stream buffering stalled"
            schedule(now)
        }
        // Copied to a local so the null check and comparison read one value.
        val scheduledAt = retryAt
        if (scheduledAt != null && now >= scheduledAt) {
            // Resetting bufferStartedAt makes stall detection measure from this restart.
            retryAt = null; bufferStartedAt = now
            // Restart the current item: stop, prepare, then resume.
            clearProgressWatchdog()
            player.stop(); player.prepare(); player.play()
        }
    }
}

fun createLivePlayer(context: Context, url: String, format: String): ExoPlayer {
    val renderersFactory = DefaultRenderersFactory(context)
        .setEnableDecoderFallback(true)

    // Min 15 s and max 45 s buffered. Playback starts after 1 s and resumes after a rebuffer at 2
    // s. Both start values must not exceed the 15 s minimum, or the builder rejects them.
    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            15_000,
            45_000,
            PLAYBACK_START_MS,
            RECONNECT_BUFFER_MS
        )
        .build()

    return ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(loadControl)
        .build()
        .also { player ->
            val mimeType = when (format) {
                "m3u8" -> MimeTypes.APPLICATION_M3U8
                else -> MimeTypes.VIDEO_MP2T
            }
            val item = MediaItem.Builder()
                .setUri(url)
                .setMimeType(mimeType)
                .build()
            player.setMediaItem(item)
            player.prepare()
            player.playWhenReady = true
        }
}

@Composable
fun LivePlaybackIndicator(player: ExoPlayer) {
    // remember(player) resets this state when the player changes. It starts from the player's
    // current state rather than waiting for a callback.
    var playbackState by remember(player) { mutableIntStateOf(player.playbackState) }
    var hasError by remember(player) { mutableStateOf(player.playerError != null) }
    var showBufferingBadge by remember(player) { mutableStateOf(false) }
    var stalledTooLong by remember(player) { mutableStateOf(false) }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                playbackState = state
                // Only READY clears the error flag, so a failed player that is still idle keeps
                // its error message.
                if (state == Player.STATE_READY) hasError = false
            }

            override fun onPlayerError(error: PlaybackException) {
                hasError = true
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Keyed on playbackState, so every state change cancels pending delays and restarts. The badge
    // needs 1.4 s of unbroken buffering, the stall message 25.4 s in total. playWhenReady is not a
    // key, so it is re-read after each delay.
    LaunchedEffect(player, playbackState) {
        showBufferingBadge = false
        stalledTooLong = false
        if (playbackState != Player.STATE_BUFFERING) return@LaunchedEffect
        delay(1_400)
        showBufferingBadge = player.playbackState == Player.STATE_BUFFERING && player.playWhenReady
        delay(24_000)
        stalledTooLong = player.playbackState == Player.STATE_BUFFERING && player.playWhenReady
    }

    // Pausing hides every message. Otherwise an error that left the player idle outranks a stall,
    // which outranks the buffering badge.
    val message = when {
        !player.playWhenReady -> null
        hasError && playbackState == Player.STATE_IDLE ->
            "Playback interrupted · reconnecting if possible"
        stalledTooLong ->
            "Still connecting · try another channel or external player"
        showBufferingBadge ->
            "Connecting to stream…"
        else -> null
    } ?: return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 12.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        Text(
            text = message,
            modifier = Modifier
                .background(Color(0xD90B1420), RoundedCornerShape(4.dp))
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = Color.White,
            fontSize = 12.sp
        )
    }
}

private const val PLAYBACK_START_MS = 1_000
private const val RECONNECT_BUFFER_MS = 2_000
