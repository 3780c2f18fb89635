/*
 * Full-screen live playback. Keys go through PlayerKeyHandler: Up/Down step through the channel
 * list, OK opens the transport bar, Down on it the recent channels, Back closes them in that order
 * and then leaves. LivePlaybackRecovery is ticked once a second while the screen is shown.
 */
package com.melnorel.tv

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/** Applies a play/pause/toggle to the main player and, in split screen, the second one. */
fun controlPlayback(
    currentPlayer: ExoPlayer,
    recovery: LivePlaybackRecovery,
    secondaryPlayer: MutableState<ExoPlayer?>,
    playWhenReady: MutableState<Boolean>,
    action: FullscreenTransportAction,
) {
    // nextPlayWhenReady turns the player's current flag and the action into the new flag. The
    // result is mirrored into playWhenReady so that the transport button label follows it.
    val play = FullscreenPlaybackPolicy.nextPlayWhenReady(currentPlayer.playWhenReady, action)
    playWhenReady.value = play
    if (play) {
        // Every resume resets recovery before playback starts again.
        recovery.resetForUserRetry()
        currentPlayer.play()
        // In split screen both players pause and resume together.
        secondaryPlayer.value?.play()
    } else {
        currentPlayer.pause()
        secondaryPlayer.value?.pause()
    }
}

/** Moves to the previous (-1) or next (1) channel of the list, wrapping at its ends. */
fun stepChannel(
    allChannels: List<TvChannel>,
    onChannel: (TvChannel) -> Unit,
    channel: TvChannel,
    recentOpen: MutableState<Boolean>,
    transportOpen: MutableState<Boolean>,
    delta: Int,
) {
    if (allChannels.isEmpty()) return
    // A channel missing from the list (-1) is treated as index 0. With 5 channels, index 0 and
    // delta -1 give floorMod(-1, 5) = 4, the last channel.
    val index = allChannels.indexOfFirst { it.id == channel.id }
    val next = allChannels[Math.floorMod((if (index < 0) 0 else index) + delta, allChannels.size)]
    // Both overlays close even when the step lands on the same channel.
    recentOpen.value = false
    transportOpen.value = false
    // A one-channel list wraps onto itself, so onChannel is not called.
    if (next.id != channel.id) onChannel(next)
}

@Composable
fun RecentChannelTile(channel: TvChannel, current: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    Box(
        modifier
            .width(170.dp)
            .onFocusChanged { focused.value = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && (event.key == Key.DirectionCenter || event.key == Key.Enter)) { onClick(); true } else false
            }
            .focusable()
            .background(if (focused.value) Color(0xFF6ACBFF) else Color(0xFF16253A), RoundedCornerShape(6.dp))
            .padding(12.dp),
    ) {
        // The channel now playing is marked with a play triangle.
        Text(
            (if (current) "▶ " else "") + channel.title,
            color = if (focused.value) Color(0xFF07101C) else Color.White,
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun LivePlayerSurface(player: ExoPlayer, modifier: Modifier) {
    // The built-in controller is off because the screen draws its own transport bar. update binds
    // the view to the player it is given on each recomposition.
    AndroidView(factory = { PlayerView(it).apply { useController = false } }, modifier, update = { it.player = player })
}

@Composable
fun LivePlayerScreen(
    channel: TvChannel,
    profile: SavedPlaylist,
    allChannels: List<TvChannel>,
    recentChannels: List<TvChannel>,
    splitChoices: suspend () -> List<LfxSplitChannel>,
    splitAllowed: Boolean,
    programmesOf: (TvChannel) -> List<TvProgramme>,
    onChannel: (TvChannel) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The URL is built once per channel and playlist. runCatching keeps a failure as a result so
    // that its message can be shown below.
    val url = remember(channel.id, profile.id) { runCatching { XtreamClient(profile.credentials).streamUrl(channel, "ts") } }
    val streamUrl = url.getOrNull()
    if (streamUrl == null) {
        // The error screen still handles Back, so the user can leave it.
        Box(Modifier.fillMaxSize().background(Color.Black).onPreviewKeyEvent { if (it.key == Key.Back) { onBack(); true } else false }.focusable(), contentAlignment = Alignment.Center) {
            Text(url.exceptionOrNull()?.message ?: "This channel cannot be played", color = Color.White, fontSize = 18.sp)
        }
        return
    }
    // A new player is made for each stream URL. The old one is released by the DisposableEffect
    // keyed on player.
    val player = remember(streamUrl) { createLivePlayer(context, streamUrl, "ts") }
    val recovery = remember(player) { LivePlaybackRecovery(player) }
    val secondaryPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val heldMediaKey = remember { mutableStateOf<Key?>(null) }
    // Keyed on player, so every new channel starts in the playing state.
    val playWhenReady = remember(player) { mutableStateOf(true) }
    val openingCenterKeyHeld = remember { mutableStateOf(false) }
    val transportOpen = remember { mutableStateOf(false) }
    val transportActivity = remember { mutableStateOf(0) }
    val detailsOpen = remember { mutableStateOf(false) }
    val splitPicker = remember { mutableStateOf(false) }
    val recordDialog = remember { mutableStateOf(false) }
    val moreOpen = remember { mutableStateOf(false) }
    val recentOpen = remember { mutableStateOf(false) }
    val splitChannel = remember { mutableStateOf<TvChannel?>(null) }
    val audioOnPrimary = remember { mutableStateOf(true) }
    val externalRequest = remember { mutableStateOf<ExternalPlaybackRequest?>(null) }
    val choices = remember { mutableStateOf<List<LfxSplitChannel>>(emptyList()) }
    val focus = remember { FocusRequester() }
    val firstRecentFocus = remember { FocusRequester() }

    // Registration and recovery follow the player's lifetime. On dispose, recovery is detached
    // before the player is released.
    DisposableEffect(player) {
        PlaybackRegistry.register(player)
        recovery.attach()
        onDispose {
            recovery.detach()
            PlaybackRegistry.unregister(player)
            player.release()
        }
    }
    // Keyed on recovery, so the one-second loop restarts with each new player and stops when the
    // screen leaves composition.
    LaunchedEffect(recovery) {
        while (true) {
            delay(1_000)
            recovery.tick()
        }
    }
    // The transport bar hides after eight seconds without a key press.
    LaunchedEffect(transportOpen.value, transportActivity.value) {
        // Nothing to time while the bar is closed. A change of transportActivity restarts this
        // effect and with it the full 8 seconds.
        if (!transportOpen.value) return@LaunchedEffect
        delay(8_000)
        // The bar stays open while the recent row or the split picker is in use.
        if (!recentOpen.value && !splitPicker.value) transportOpen.value = false
    }
    // Focus moves to the first recent tile when the row opens and back to the screen box when it
    // closes. runCatching absorbs the error a FocusRequester throws when it is not attached yet.
    LaunchedEffect(recentOpen.value) { if (recentOpen.value) runCatching { firstRecentFocus.requestFocus() } else runCatching { focus.requestFocus() } }
    // The second URL is found only among the choices loaded by the split picker. It is null when
    // no split channel is set.
    val secondUrl = choices.value.firstOrNull { it.channel.id == splitChannel.value?.id }?.url
    // Keyed on secondUrl. Choosing another channel releases the old second player and creates a
    // new one; clearing splitChannel gives null and closes the split.
    DisposableEffect(secondUrl) {
        val second = secondUrl?.let { createLivePlayer(context, it, "ts") }
        second?.let { PlaybackRegistry.register(it) }
        secondaryPlayer.value = second
        onDispose {
            second?.let { PlaybackRegistry.unregister(it); it.release() }
            secondaryPlayer.value = null
        }
    }
    val second = secondaryPlayer.value
    // Only one player is audible. With a second player and audioOnPrimary false, the main volume
    // is 0 and the second volume is 1. These lines run again on every recomposition.
    player.volume = if (second == null || audioOnPrimary.value) 1f else 0f
    second?.volume = if (audioOnPrimary.value) 0f else 1f
    // The choices are fetched again each time the picker opens.
    LaunchedEffect(splitPicker.value) { if (splitPicker.value) choices.value = splitChoices() }

    // The handler gets the same state holders as the buttons below, so keys and on-screen controls
    // act on the same values.
    val handler = PlayerKeyHandler(
        onBack, heldMediaKey, player, recovery, secondaryPlayer, playWhenReady, openingCenterKeyHeld, transportOpen,
        transportActivity, detailsOpen, splitPicker, recordDialog, moreOpen, recentOpen, allChannels, onChannel, channel,
    )
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onPreviewKeyEvent(handler)
            .focusable(),
    ) {
        // In split screen, two surfaces of equal weight sit side by side.
        Row(Modifier.fillMaxSize()) {
            LivePlayerSurface(player, Modifier.weight(1f).fillMaxSize())
            if (second != null) LivePlayerSurface(second, Modifier.weight(1f).fillMaxSize())
        }
        // The box takes focus first so that its preview key handler receives the remote's keys.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        LivePlaybackIndicator(player)
        if (transportOpen.value) {
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xE6081220)).padding(horizontal = 32.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(channel.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(profile.name, color = Color(0xFF98ACBC), fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button({ controlPlayback(player, recovery, secondaryPlayer, playWhenReady, FullscreenTransportAction.TOGGLE) }) {
                        Text(FullscreenPlaybackPolicy.buttonLabel(playWhenReady.value))
                    }
                    Button({ detailsOpen.value = true }) { Text("Details") }
                    // The same button closes an open split by clearing splitChannel, which
                    // disposes the second player. Otherwise it opens the picker when split is
                    // allowed, or shows a toast.
                    Button({
                        if (second != null) splitChannel.value = null
                        else if (splitAllowed) splitPicker.value = true
                        else Toast.makeText(context, "Split screen is part of LFX Premium", Toast.LENGTH_SHORT).show()
                    }) { Text(if (second == null) "Split screen" else "Close split") }
                    if (second != null) Button({ audioOnPrimary.value = !audioOnPrimary.value }) { Text("Swap audio") }
                    Button({ externalRequest.value = ExternalPlaybackRequest(channel.title, streamUrl, profile.name) }) { Text("External player") }
                    Button({
                        // Premium access is checked on each press, not once per screen.
                        if (LfxAccessPolicy(context).allows(LfxPremiumFeature.RECORDINGS)) recordDialog.value = true
                        else Toast.makeText(context, "Recordings are part of LFX Premium", Toast.LENGTH_SHORT).show()
                    }) { Text("● Record") }
                }
                if (recentOpen.value) {
                    Text("RECENT CHANNELS", color = Color(0xFF6ACBFF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // With no recent channels, the current channel alone is shown.
                    val recent = recentChannels.ifEmpty { listOf(channel) }
                    val item = RecentChannelItem(recent, recent, channel, firstRecentFocus, onChannel, recentOpen)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(recent.size) { index -> item(this, index) }
                    }
                } else {
                    Text("▼ Recent channels", color = Color(0xFF98ACBC), fontSize = 12.sp)
                }
            }
        }
        if (splitPicker.value) {
            Column(
                Modifier.align(Alignment.CenterEnd).width(380.dp).padding(24.dp).background(Color(0xFF101C29), RoundedCornerShape(6.dp))
                    .border(1.dp, Color(0xFF31516C), RoundedCornerShape(6.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("SPLIT SCREEN", color = Color(0xFF6ACBFF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The channel already playing is left out of the split candidates.
                val candidates = choices.value.map { it.channel }.filter { it.id != channel.id }
                val item = PlayerChannelItem(candidates, splitChannel, splitPicker, audioOnPrimary)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(candidates.size) { index -> with(item) { invoke(index) } }
                }
                DvrAction("Cancel", { splitPicker.value = false })
            }
        }
        if (detailsOpen.value) {
            // Closing the dialog only clears detailsOpen. The manual restart goes through
            // recovery.
            PlaybackDetailsDialog(player, channel.title, "ts", recovery, { recovery.restartManually() }, { detailsOpen.value = false })
        }
        if (recordDialog.value) {
            LfxRecordingDialog(channel, programmesOf(channel), { start, end ->
                val result = runCatching { LfxDvr.add(context, profile.id, channel, start, end) }
                Toast.makeText(context, result.exceptionOrNull()?.message ?: "Recording scheduled", Toast.LENGTH_SHORT).show()
                recordDialog.value = false
            }, { recordDialog.value = false })
        }
        // The picker is shown while a request is pending, and dismissing it clears the request.
        externalRequest.value?.let { ExternalPlayerPicker(it, onDismiss = { externalRequest.value = null }) }
    }
}
