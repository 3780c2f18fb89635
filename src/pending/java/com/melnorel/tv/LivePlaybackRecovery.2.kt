package com.melnorel.tv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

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
