package com.melnorel.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

private val White = Color(0xFFF3F8FC)
private val Muted = Color(0xFFB0C0D2)

@UnstableApi
@Composable
fun VodPlayerScreen(media: VodPlayback, onBack: () -> Unit) {
    val context = LocalContext.current
    val surfaceFocus = remember { FocusRequester() }
    val pauseFocus = remember { FocusRequester() }
    // These states are keyed on the URL, so opening other media resets the controls, position,
    // speed and error.
    var controlsOpen by remember(media.url) { mutableStateOf(false) }
    var ready by remember(media.url) { mutableStateOf(false) }
    var errorText by remember(media.url) { mutableStateOf("") }
    var playing by remember(media.url) { mutableStateOf(true) }
    var positionMs by remember(media.url) { mutableStateOf(0L) }
    var durationMs by remember(media.url) { mutableStateOf(0L) }
    var speed by remember(media.url) { mutableStateOf(1f) }
    // Key whose press is in progress, and whether it has started repeating.
    var heldKey by remember { mutableStateOf<Key?>(null) }
    var keyRepeated by remember { mutableStateOf(false) }
    // Keyed on the URL: new media builds a new player, and the DisposableEffect keyed on it
    // releases the old one.
    val player = remember(media.url) {
        // Decoder fallback lets the player try another decoder when the first one fails to
        // initialise.
        ExoPlayer.Builder(context, DefaultRenderersFactory(context).setEnableDecoderFallback(true)).build().apply {
            val item = MediaItem.Builder().setUri(media.url)
            // The MIME type is set from the extension so HLS is recognised even when the URL
            // itself does not show the format.
            if (media.extension.equals("m3u8", ignoreCase = true)) {
                item.setMimeType("application/x-mpegURL")
            }
            setMediaItem(item.build())
            playWhenReady = false
            prepare()
        }
    }

    fun seek(deltaMs: Long) {
        // Clamped at zero only. `positionMs` is set at once so the bar moves before the next poll,
        // which is up to 400 ms away.
        val target = (player.currentPosition + deltaMs).coerceAtLeast(0L)
        player.seekTo(target)
        positionMs = target
    }

    fun togglePause() {
        if (playing) player.pause() else player.play()
        playing = !playing
    }

    fun changeSpeed() {
        speed = VodTransportPolicy.nextSpeed(speed)
        player.setPlaybackSpeed(speed)
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The player is prepared with playWhenReady false and started here on the first
                // STATE_READY only. The `ready` guard stops later READY states, such as after
                // rebuffering, from resuming a paused video.
                if (playbackState == Player.STATE_READY && !ready) {
                    ready = true
                    player.play()
                }
            }

            // `togglePause` sets `playing` itself; this listener keeps it in sync when
            // playWhenReady changes for any other reason.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                playing = playWhenReady
            }

            override fun onPlayerError(error: PlaybackException) {
                // The message can be null, so the error code name is used instead. Any non-blank
                // text hides the pause hint and shows the error panel.
                errorText = error.message ?: error.errorCodeName
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    LaunchedEffect(player) {
        while (true) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            // Duration is C.TIME_UNSET until known; it is kept at 0 then, which shows "--:--" at
            // the end of the time row.
            durationMs = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L
            delay(400)
        }
    }
    // Runs on every open and close: focus goes to the pause tile when the controls open and back
    // to the surface when they close, so its key handler gets presses again.
    LaunchedEffect(controlsOpen, media.url) {
        // Wait one frame so the target is laid out before it takes focus.
        withFrameNanos { }
        (if (controlsOpen) pauseFocus else surfaceFocus).requestFocus()
    }
    // Enabled only while the controls are open; otherwise Back is handled as a key release on the
    // surface.
    BackHandler(controlsOpen) { controlsOpen = false }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(surfaceFocus)
            .onPreviewKeyEvent { event ->
                val key = event.key
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // A KeyDown for the key already held is an auto-repeat. Held arrows keep
                        // seeking, and the flag stops the matching KeyUp from counting as a single
                        // press.
                        keyRepeated = heldKey == key
                        heldKey = key
                        when {
                            key == Key.MediaPlayPause -> {
                                togglePause()
                                true
                            }
                            // Play/pause is checked first so it works in both modes. While the
                            // controls are open, all other keys go to the focused control, and
                            // Back is left to BackHandler.
                            controlsOpen -> false
                            key == Key.DirectionLeft -> {
                                seek(-10_000L)
                                true
                            }
                            key == Key.DirectionRight -> {
                                seek(30_000L)
                                true
                            }
                            // OK, Enter and Back are consumed on KeyDown so nothing else reacts to
                            // the press. Their action runs on KeyUp, once `completedPress` is
                            // known.
                            key == Key.DirectionCenter || key == Key.Enter || key == Key.Back -> true
                            else -> false
                        }
                    }
                    KeyEventType.KeyUp -> {
                        // Only a press released without repeating counts, so holding OK or Back
                        // and letting go neither opens the controls nor leaves the screen.
                        val completedPress = heldKey == key && !keyRepeated
                        heldKey = null
                        keyRepeated = false
                        when {
                            // With the controls open, releases are not consumed. The held-key
                            // state above is still cleared, so the next press starts fresh.
                            controlsOpen || !completedPress -> false
                            key == Key.DirectionCenter || key == Key.Enter -> {
                                controlsOpen = true
                                true
                            }
                            key == Key.Back -> {
                                onBack()
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = false
                    // The view must not take focus, or the surface's key handler would stop
                    // getting keys.
                    isFocusable = false
                    // Keeps the last frame on screen when the player is reset.
                    setKeepContentOnPlayerReset(true)
                    setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null },
            update = { it.player = player },
        )
        // Covers the video so a click or tap opens the controls.
        if (!controlsOpen) {
            // Tapping the video opens the controls.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable { controlsOpen = true },
            )
            if (!playing && errorText.isBlank()) {
                Text(
                    "Ⅱ PAUSED  ·  Press OK for controls",
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 28.dp)
                        .background(Color(0xD907111D), RoundedCornerShape(7.dp))
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    color = White, fontSize = 13.sp,
                )
            }
        } else {
            Row(
                Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(Color(0xBB07111D))
                    .padding(horizontal = 20.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    media.title,
                    Modifier.weight(1f),
                    color = White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TvFocusButton("← Library", onBack)
            }
            Column(
                Modifier
                    .align(Alignment.Center)
                    .background(Color(0xE807111D), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0xFF263542), RoundedCornerShape(12.dp))
                    .padding(horizontal = 22.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    VodTransportTile("❮❮", "-10s", { seek(-10_000L) }, enabled = player.isCurrentMediaItemSeekable)
                    VodTransportTile(
                        if (playing) "Ⅱ" else "▶",
                        if (playing) "Pause" else "Play",
                        ::togglePause,
                        Modifier.focusRequester(pauseFocus),
                        focusable = true,
                    )
                    VodTransportTile("❯❯", "+30s", { seek(30_000L) }, enabled = player.isCurrentMediaItemSeekable)
                }
                TvFocusButton("Speed  ${VodTransportPolicy.speedLabel(speed)}  ·  Change", ::changeSpeed, Modifier.width(258.dp))
            }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0xCC07111D))
                    .padding(horizontal = 24.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(Color(0xFF526476), RoundedCornerShape(4.dp)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(VodTransportPolicy.progress(positionMs, durationMs))
                            .height(4.dp)
                            .background(getHighlight(), RoundedCornerShape(4.dp)),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(VodTransportPolicy.formatTime(positionMs), color = White, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text("LEFT/RIGHT Seek  ·  OK Select  ·  BACK Hide", color = Muted, fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    Text(if (durationMs > 0L) VodTransportPolicy.formatTime(durationMs) else "--:--", color = White, fontSize = 12.sp)
                }
            }
        }
        if (errorText.isNotBlank()) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .background(getPanel(), RoundedCornerShape(7.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Video couldn't start", color = White, fontSize = 20.sp)
                Text(errorText, color = Muted, fontSize = 13.sp)
                Text(
                    "Format: ${media.extension.uppercase()}. Some files need codecs not supported by this device.",
                    color = Muted,
                    fontSize = 12.sp,
                )
                TvFocusButton("Return to library", onBack)
            }
        } else if (!ready) {
            Text(
                "Preparing video…",
                Modifier
                    .align(Alignment.Center)
                    .background(Color(0x99000000), RoundedCornerShape(4.dp))
                    .padding(12.dp),
                color = White,
                fontSize = 16.sp,
            )
        }
    }
}
