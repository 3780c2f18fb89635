/*
 * Tests of the playback rules without the activity: PlayerKeyHandler's key handling,
 * LivePlaybackRecovery's retry and stall timing, and PlaybackRegistry's background pause and
 * exclusive VOD. Each test builds real ExoPlayer instances on the application context and releases
 * them at the end. Time is moved on the main looper's clock with advance, and recovery reads that
 * time only when tick() is called, so every check follows an advance and then a tick. Key state
 * lives in Compose mutableStateOf holders, which the test owns and reads back after each key.
 */
package com.melnorel.tv

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvRulesTest {
    /**
     * Moves the main looper's clock forward and runs what falls due, with no real waiting.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Wraps a platform key event in Compose's KeyEvent, which is the type the handler takes.
     */
    private fun press(code: Int, action: Int = android.view.KeyEvent.ACTION_DOWN) =
        androidx.compose.ui.input.key.KeyEvent(android.view.KeyEvent(action, code))

    @Test
    fun playerKeysCloseRecentThenTransportThenLeaveAndStepThroughTheList() {
        val player = ExoPlayer.Builder(TvKit.context).build()
        val channels = listOf(TvChannel(1, "One", "1", "", 1), TvChannel(2, "Two", "1", "", 2), TvChannel(3, "Three", "1", "", 3))
        // left counts calls of the leave callback; tuned records the id of each channel the
        // handler tunes to.
        var left = 0
        val tuned = mutableListOf<Int>()
        val transport = mutableStateOf(false)
        val recent = mutableStateOf(false)
        val details = mutableStateOf(false)
        val okHeld = mutableStateOf(false)
        // Only the holders kept in locals are read back; the others are fresh state the handler
        // needs but the test ignores.
        fun handler(current: TvChannel) = PlayerKeyHandler({ left++ }, mutableStateOf<Key?>(null), player, LivePlaybackRecovery(player), mutableStateOf(null), mutableStateOf(true),
            okHeld, transport, mutableStateOf(0), details, mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), recent, channels, { tuned += it.id }, current)
        val keys = handler(channels[0])
        // Up on the first of three channels wraps to the last, and Down on the last wraps to the
        // first, which gives tuned = [3, 1].
        assertTrue(keys(press(android.view.KeyEvent.KEYCODE_DPAD_UP)))
        assertTrue(handler(channels[2])(press(android.view.KeyEvent.KEYCODE_DPAD_DOWN)))
        assertEquals(listOf(3, 1), tuned)
        // OK opens the transport bar and marks OK as held.
        keys(press(android.view.KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(transport.value && okHeld.value)
        // The held OK that opened the bar acts no more, up to its release.
        assertTrue(keys(press(android.view.KeyEvent.KEYCODE_DPAD_CENTER)))
        keys(press(android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.ACTION_UP))
        assertFalse(okHeld.value)
        // With the bar open, Right is not consumed, so it can move focus among the bar's buttons.
        assertFalse(keys(press(android.view.KeyEvent.KEYCODE_DPAD_RIGHT)))
        // Down with the bar open opens the recent-channels list.
        keys(press(android.view.KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(recent.value)
        // Back closes the recent list first, then the bar, without leaving either time.
        keys(press(android.view.KeyEvent.KEYCODE_BACK))
        assertTrue(!recent.value && transport.value && left == 0)
        keys(press(android.view.KeyEvent.KEYCODE_BACK))
        assertTrue(!transport.value && left == 0)
        details.value = true
        // While details are open, Back is not consumed, so the details page handles it itself.
        assertFalse(keys(press(android.view.KeyEvent.KEYCODE_BACK)))
        details.value = false
        // With nothing open, Back calls the leave callback once.
        keys(press(android.view.KeyEvent.KEYCODE_BACK))
        assertEquals(1, left)
        player.release()
    }

    @Test
    fun recoveryRetriesAfter750Then2000Then5000MsThenStopsAndRestartsAStalledBuffer() {
        // The socket is bound but never accepts or answers, so connecting to it keeps the player
        // buffering.
        val silent = ServerSocket(0)
        val player = ExoPlayer.Builder(TvKit.context).build()
        player.setMediaItem(MediaItem.fromUri("http://127.0.0.1:${silent.localPort}/live/1.ts"))
        player.prepare()
        player.play()
        val recovery = LivePlaybackRecovery(player)
        recovery.attach()
        val error = PlaybackException("lost", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        // Attempt n fires at its delay (750, 2000, then 5000 ms): 50 ms earlier it is still
        // scheduled, and once the delay has passed the attempt count goes up and recovery goes
        // back to watching the buffer.
        for ((attempt, delay) in listOf(750L, 2_000L, 5_000L).withIndex()) {
            recovery.onPlayerError(error)
            advance(delay - 50); recovery.tick()
            assertEquals("Retry scheduled", recovery.recoveryLabel())
            advance(50); recovery.tick()
            assertEquals(attempt + 1, recovery.attemptsUsed())
            assertEquals("Monitoring buffer", recovery.recoveryLabel())
        }
        // A fourth error after three attempts stops automatic recovery.
        recovery.onPlayerError(error)
        assertEquals("Automatic recovery stopped", recovery.recoveryLabel())
        // The reason the error gave is kept over the generic one.
        assertEquals("Network connection interrupted", recovery.lastIssue())

        // Resetting and restarting by hand clears the attempt count, so the stall path below
        // starts from zero.
        recovery.resetForUserRetry()
        recovery.restartManually()
        // The server never answers, so the player stays buffering: 18 s of it is a stall.
        advance(17_000); recovery.tick()
        assertEquals("Monitoring buffer", recovery.recoveryLabel())
        // 17,000 + 1,100 = 18,100 ms of buffering passes the 18 s stall limit, so a retry is
        // scheduled with the stall as the reason.
        advance(1_100); recovery.tick()
        assertEquals("Retry scheduled", recovery.recoveryLabel())
        assertEquals("Stream buffering stalled", recovery.lastIssue())
        player.release()
        silent.close()
    }

    @Test
    fun registryPausesEveryPlayerInTheBackgroundAndResumesOnlyThoseThatPlayed() {
        // Registered players: one playing, one paused, so resuming can tell which to restart.
        val playing = ExoPlayer.Builder(TvKit.context).build().also { PlaybackRegistry.register(it); it.play() }
        val paused = ExoPlayer.Builder(TvKit.context).build().also { PlaybackRegistry.register(it); it.pause() }
        // Going to the background pauses every registered player; coming back restarts only those
        // that were playing before.
        PlaybackRegistry.pauseForBackground()
        assertFalse(playing.playWhenReady)
        PlaybackRegistry.resumeForForeground()
        assertTrue(playing.playWhenReady)
        assertFalse(paused.playWhenReady)
        val vod = ExoPlayer.Builder(TvKit.context).build()
        // Starting a VOD player alone plays it and pauses and mutes the other players (volume 0).
        PlaybackRegistry.startExclusiveVod(vod)
        assertTrue(vod.playWhenReady)
        assertFalse(playing.playWhenReady)
        assertEquals(0f, playing.volume)
        // Each player is unregistered before it is released, because the registry is an object
        // that outlives this test.
        listOf(playing, paused, vod).forEach { PlaybackRegistry.unregister(it); it.release() }
    }
}
