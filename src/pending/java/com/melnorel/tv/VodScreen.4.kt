package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text

private val White = Color(0xFFF3F8FC)
private val Muted = Color(0xFFB0C0D2)

internal fun controlsVisible(state: MutableState<Boolean>) = state.value

internal fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun loading(state: MutableState<Boolean>) = state.value

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun statusText(state: MutableState<String>) = state.value

private fun playing(state: MutableState<Boolean>) = state.value

internal fun setPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun positionMs(state: MutableState<Long>) = state.value

private fun setPositionMs(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun durationMs(state: MutableState<Long>) = state.value

private fun setDurationMs(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun speed(state: MutableState<Float>) = state.value

private fun setSpeed(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun lastKey(state: MutableState<Key?>) = state.value

internal fun isSeekOverlayShown(state: MutableState<Boolean>) = state.value

internal fun setSeekOverlayShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Mirrors player events into UI state and makes this player the only active VOD playback.
private fun DisposableEffectScope.playerEffect(
    player: ExoPlayer,
    loading: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    durationMs: MutableState<Long>
): DisposableEffectResult {
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            setLoading(loading, playbackState == Player.STATE_BUFFERING)
            // Duration is unknown, reported as C.TIME_UNSET (negative), until the media is
            // prepared, so the last real duration is kept rather than overwritten.
            if (player.duration > 0L) setDurationMs(durationMs, player.duration)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Uses playWhenReady rather than isPlaying, so a buffering pause does not flip the
            // shown state to paused; only user intent does.
            setPlaying(playing, player.playWhenReady)
        }
    }
    player.addListener(listener)
    PlaybackRegistry.startExclusiveVod(player)
    // The listener only reports later changes, so the current state is copied once here.
    setPlaying(playing, player.playWhenReady)
    // Removes only the listener; the player itself stays alive after this effect leaves
    // composition.
    return onDispose {
        player.removeListener(listener)
    }
}

internal fun togglePause(player: ExoPlayer, playing: MutableState<Boolean>) {
    if (player.playWhenReady) player.pause() else {
        // From STATE_ENDED, play() alone would not restart playback, so it rewinds to the start
        // first.
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
        player.play()
    }
    // Reads the player back after the call, so the state matches what the player accepted.
    setPlaying(playing, player.playWhenReady)
}

internal fun seek(player: ExoPlayer, positionMs: MutableState<Long>, deltaSeconds: Long) {
    // Unseekable items leave both the player and the shown position untouched.
    if (!player.isCurrentMediaItemSeekable) return
    val target = VodTransportPolicy.seekTarget(
        player.currentPosition,
        player.duration,
        deltaSeconds
    )
    player.seekTo(target)
    // Shows the target at once instead of waiting for the player to report its new position.
    setPositionMs(positionMs, target)
}

private fun changeSpeed(player: ExoPlayer, speed: MutableState<Float>) {
    // The state is advanced first, and the player then gets that new value, so both always hold
    // the same speed.
    setSpeed(speed, VodTransportPolicy.nextSpeed(speed(speed)))
    player.setPlaybackSpeed(speed(speed))
}

@Composable
private fun VodTransportTile(
    label: String,
    prefix: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    enabled: Boolean = true
) {
    var focused by remember { mutableStateOf(false) }
    // Disabled wins over focus, and focus wins over highlighted.
    val background = when {
        !enabled -> Color(0xFF28313B)
        focused -> Highlight
        highlighted -> Color(0xFF174F9C)
        else -> Panel
    }
    // onFocusChanged sits before clickable in the chain so it sees the focus that clickable makes
    // possible.
    Column(
        modifier = modifier
            .width(94.dp)
            .onFocusChanged { focused = it.isFocused }
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) White else Color(0xFF263542),
                RoundedCornerShape(8.dp)
            )
            .background(background, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = White, fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Text(prefix, color = Muted, fontSize = 11.sp)
    }
}

private fun setTitles(state: MutableState<List<VodTitle>>, value: List<VodTitle>) {
    state.value = value
}

private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSelectedTitle(state: MutableState<VodTitle?>, value: VodTitle?) {
    state.value = value
}

private fun setEpisodes(state: MutableState<List<VodEpisode>>, value: List<VodEpisode>) {
    state.value = value
}

private fun setSeason(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun focusColor(animated: State<Color>) = animated.value

internal fun setStatusText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setLastKey(state: MutableState<Key?>, value: Key?) {
    state.value = value
}
