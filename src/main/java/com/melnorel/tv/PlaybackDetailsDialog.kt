/*
 * Shows a modal dialog of live playback diagnostics for the current channel, built from the given
 * ExoPlayer and optional LivePlaybackRecovery. readPlaybackDetails turns player and recovery state
 * into a PlaybackDetails snapshot of display strings plus a retry flag. The dialog reads one
 * snapshot when first composed, then replaces it every second while open, so the rows recompose
 * with fresh values. A Retry Stream action appears only when the snapshot allows a retry, and it
 * receives focus shortly after it appears.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * Builds one snapshot of display strings; every call reads the player afresh, and the dialog calls
 * it once on first composition and then on each one-second tick.
 */
private fun readPlaybackDetails(
    player: ExoPlayer?,
    recovery: LivePlaybackRecovery?,
): PlaybackDetails {
    // With no player it returns fixed placeholder text and canRetry false, so the dialog offers
    // the "Choose a channel to retry" hint instead of a retry button.
    if (player == null) {
        return PlaybackDetails(
            state = "No active player",
            resolution = "Not detected",
            buffer = "Not available",
            recovery = "Unavailable",
            attempts = "0 / 3",
            issue = null,
            canRetry = false,
        )
    }
    // The error is read once so that the state's hasError flag and the fallback issue text come
    // from the same value.
    val error = player.playerError
    val size = player.videoSize
    // Without recovery the row shows "Not monitored" and attempts reads "0 / 3". The issue prefers
    // the recovery's last issue, falls back to a reason built from the player error code, and
    // stays null when neither exists. canRetry needs a loaded media item: a player with zero items
    // gives false.
    return PlaybackDetails(
        state = PlaybackDiagnosticsPolicy.playbackState(
            code = player.playbackState,
            playWhenReady = player.playWhenReady,
            hasError = error != null,
        ),
        resolution = PlaybackDiagnosticsPolicy.resolution(size.width, size.height),
        buffer = PlaybackDiagnosticsPolicy.bufferedTime(player.totalBufferedDuration),
        recovery = recovery?.recoveryLabel() ?: "Not monitored",
        attempts = "${recovery?.attemptsUsed() ?: 0} / 3",
        issue = recovery?.lastIssue()
            ?: error?.let { PlaybackDiagnosticsPolicy.errorReason(it.errorCode, null) },
        canRetry = player.mediaItemCount > 0,
    )
}

/**
 * Two-column row whose weights give the label 42% and the value 58% of the width; the value is
 * right-aligned and cut to one line with an ellipsis.
 */
@Composable
private fun PlaybackDetailLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.42f),
            color = Color(0xFF98ACBC),
            fontSize = 13.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.58f),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
fun PlaybackDetailsDialog(
    player: ExoPlayer?,
    channelName: String,
    format: String,
    recovery: LivePlaybackRecovery?,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on player and recovery, so a new player or recovery starts from a fresh read rather
    // than a stale snapshot; the initial read also fills the first frame before the polling effect
    // runs.
    val details = remember(player, recovery) {
        mutableStateOf(readPlaybackDetails(player, recovery))
    }
    // Refresh the shown details once per second while the dialog is open.
    LaunchedEffect(player, recovery) {
        // The loop stops only when the effect is cancelled, either when the dialog leaves
        // composition or when a key changes, which restarts polling with the new objects.
        while (true) {
            details.value = readPlaybackDetails(player, recovery)
            delay(1_000L)
        }
    }
    // Kept across recompositions so the same requester stays attached to the retry button.
    val retryFocus = remember { FocusRequester() }
    // Turning off the platform default width lets the Column's fixed 560 dp width apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .width(560.dp)
                .background(Color(0xFF101D2D), RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFF31516C), RoundedCornerShape(8.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "PLAYBACK DETAILS",
                color = Color(0xFF77C8FF),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = channelName,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            // These rows read details.value, so they recompose on each tick; the stream type comes
            // from the format argument, not from the player.
            PlaybackDetailLine("Status", details.value.state)
            PlaybackDetailLine("Stream type", PlaybackDiagnosticsPolicy.streamKind(format))
            PlaybackDetailLine("Video resolution", details.value.resolution)
            PlaybackDetailLine("Buffered media", details.value.buffer)
            PlaybackDetailLine("Auto recovery", details.value.recovery)
            PlaybackDetailLine("Auto retries", details.value.attempts)
            details.value.issue?.let {
                Text(
                    text = it,
                    color = Color(0xFFFFC18F),
                    fontSize = 12.sp,
                )
            }
            Text(
                text = "Only local playback information is shown. No account details or stream URL.",
                color = Color(0xFF98ACBC),
                fontSize = 11.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The focus requester is attached only when the retry button is shown.
                if (details.value.canRetry) {
                    DvrAction(
                        label = "Retry Stream",
                        onClick = onRetry,
                        modifier = Modifier.focusRequester(retryFocus),
                    )
                } else {
                    Text(
                        text = "Choose a channel to retry",
                        color = Color(0xFF98ACBC),
                        fontSize = 12.sp,
                    )
                }
                DvrAction("Close", onDismiss)
            }
        }
        // Keyed on canRetry, so it runs again whenever retry becomes possible; it then waits 90 ms
        // before requesting focus on the retry button. When retry is not possible no focus is
        // requested here.
        LaunchedEffect(details.value.canRetry) {
            if (details.value.canRetry) {
                delay(90L)
                retryFocus.requestFocus()
            }
        }
    }
}
