/*
 * Shows a dialog that lists the installed external video players able to open a stream URL, and
 * lets the user launch one with the D-pad or by tapping. ExternalPlayerPicker looks up the players
 * and keeps a selected index that runs from 0 to players.size, where the last value is Cancel. Key
 * and tap input all go through the local choose function. A successful launch stops other playback
 * through PlaybackRegistry and closes the dialog. A failed launch shows an error line until the
 * selection moves. ExternalPlayerRow draws one player entry with its app icon.
 */
package com.melnorel.tv

import android.content.Context
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

@Composable
fun ExternalPlayerPicker(
    request: ExternalPlaybackRequest,
    okHeld: Boolean = false,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The lookup runs again only when the context or URL changes, so row indices stay stable
    // across recompositions. A player installed while the dialog is open is not picked up.
    val players = remember(context, request.url) {
        ExternalPlayerResolver.findInstalled(context, request.url)
    }
    // Keying these on request.url means a new request gets a fresh focus requester, a selection
    // reset to the first entry, and a cleared error.
    val focusRequester = remember(request.url) { FocusRequester() }
    val listState = rememberLazyListState()
    // Index players.size stands for the Cancel entry.
    var selectedIndex by remember(request.url) { mutableIntStateOf(0) }
    // While the OK press that opened the picker is still held, its key-down repeats must not pick a player.
    var originalOkReleased by remember(okHeld, request.url) { mutableStateOf(!okHeld) }
    var launchError by remember(request.url) { mutableStateOf(false) }

    // Cancel sits outside the LazyColumn and has no list item at index players.size, so the scroll
    // is skipped when Cancel is selected.
    LaunchedEffect(selectedIndex, players.size) {
        if (selectedIndex < players.size && players.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    // An index equal to players.size dismisses without launching, and any other out-of-range index
    // does nothing because of getOrNull. For example, with 3 players, index 3 is Cancel and index
    // 1 launches the second player.
    fun choose(index: Int) {
        if (index == players.size) {
            onDismiss()
            return
        }
        val player = players.getOrNull(index) ?: return
        // Other playback is stopped only after launch reports success, so in-app playback keeps
        // running when the external app could not be started.
        if (ExternalPlayerResolver.launch(context, request.url, player)) {
            PlaybackRegistry.stopOtherPlayback()
            onDismiss()
        } else {
            launchError = true
        }
    }

    // Back closes the picker, but a touch outside the window does not.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false),
    ) {
        // The dialog window may not be ready on the first frame, so focus is retried for a few frames.
        LaunchedEffect(request.url) {
            // Focus is first tried one frame after composition, then up to six times with a frame
            // between tries. A throw from requestFocus counts as a failed try, the same as false.
            withFrameNanos { }
            repeat(6) {
                if (runCatching { focusRequester.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
                withFrameNanos { }
            }
        }

        // The whole column takes focus and reads keys in preview, so the rows never hold focus
        // themselves. The highlight comes only from selectedIndex.
        Column(
            modifier = Modifier
                .width(460.dp)
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    when {
                        (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) &&
                            event.type == KeyEventType.KeyUp -> {
                            // The OK key-up unlocks OK, so the next OK key-down picks the selected
                            // entry.
                            originalOkReleased = true
                            true
                        }
                        (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) &&
                            event.type == KeyEventType.KeyDown -> {
                            // The event is consumed even while it is ignored, so key repeats from
                            // the held press do nothing at all.
                            if (originalOkReleased) choose(selectedIndex)
                            true
                        }
                        event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                            // An arrow press also unlocks OK, so selection works even if the
                            // key-up of the opening press never reaches the dialog.
                            originalOkReleased = true
                            // The index is capped at players.size, so Down from the last player
                            // lands on Cancel and stays there. For example, with 2 players the
                            // index goes 1 → 2 (Cancel) → 2. With no players the index stays at 0,
                            // which is Cancel.
                            selectedIndex = (selectedIndex + 1).coerceAtMost(players.size)
                            launchError = false
                            true
                        }
                        event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
                            originalOkReleased = true
                            // Up stops at the first player. Moving in either direction hides a
                            // previous launch error.
                            selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
                            launchError = false
                            true
                        }
                        else -> false
                    }
                }
                .focusable()
                .background(Color(0xFF101C29), RoundedCornerShape(6.dp))
                .border(1.dp, Color(0xFF31516C), RoundedCornerShape(6.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "OPEN IN EXTERNAL PLAYER",
                color = Color(0xFF6ACBFF),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = request.channelName,
                color = Color(0xFFF4F8FE),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            request.playlistName?.let {
                Text(
                    text = it,
                    color = Color(0xFF98ACBC),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }

            // With no players, the Cancel box is the only entry and starts selected, because
            // selectedIndex 0 equals players.size.
            if (players.isEmpty()) {
                Text(
                    text = "No compatible video players were found. Install a player such as VLC, then try again.",
                    color = Color(0xFF98ACBC),
                    fontSize = 14.sp,
                )
            } else {
                Text(
                    text = "CHOOSE AN INSTALLED PLAYER  •  ↑ ↓ MOVE  •  OK OPEN",
                    color = Color(0xFF98ACBC),
                    fontSize = 11.sp,
                )
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A tap first moves the selection to the tapped row, so the row is highlighted
                    // and any launch error appears next to it.
                    items(players.size) { index ->
                        val player = players[index]
                        val selected = index == selectedIndex
                        ExternalPlayerRow(
                            player = player,
                            selected = selected,
                            onChoose = {
                                selectedIndex = index
                                choose(index)
                            },
                        )
                    }
                }
            }

            if (launchError) {
                Text(
                    text = "That player couldn't be opened. Choose another installed player.",
                    color = Color(0xFFFFBC8D),
                    fontSize = 13.sp,
                )
            }

            // Cancel is styled like a selected row when the index points past the last player.
            val cancelSelected = selectedIndex == players.size
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (cancelSelected) Color(0xFF2159A4) else Color(0xFF202B38),
                        RoundedCornerShape(4.dp),
                    )
                    .border(
                        width = if (cancelSelected) 2.dp else 1.dp,
                        color = if (cancelSelected) Color(0xFFC2E8FF) else Color(0xFF263542),
                        shape = RoundedCornerShape(4.dp),
                    )
                    .pointerInput(players.size) {
                        // The handler is keyed on players.size, so it restarts when the list size
                        // changes and always passes the current Cancel index.
                        detectTapGestures { choose(players.size) }
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text("Cancel", color = Color(0xFFF4F8FE), fontSize = 16.sp)
            }
        }
    }
}

@Composable
private fun ExternalPlayerRow(
    player: ExternalVideoPlayer,
    selected: Boolean,
    onChoose: () -> Unit,
) {
    // These colors and borders match the Cancel box, so a selected player and a selected Cancel
    // look the same.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) Color(0xFF2159A4) else Color(0xFF202B38),
                RoundedCornerShape(4.dp),
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) Color(0xFFC2E8FF) else Color(0xFF263542),
                shape = RoundedCornerShape(4.dp),
            )
            .pointerInput(player.packageName) {
                // The gesture detector restarts only when the row's package changes.
                detectTapGestures { onChoose() }
            }
            .padding(horizontal = 13.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The factory runs once per created view, so the icon is read from the package manager
        // when the row first appears. If the lookup throws, for example because the package is
        // gone, runCatching leaves the image empty.
        AndroidView(
            factory = { viewContext: Context ->
                ImageView(viewContext).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageDrawable(runCatching {
                        viewContext.packageManager.getApplicationIcon(player.packageName)
                    }.getOrNull())
                }
            },
            modifier = Modifier.size(32.dp),
        )
        // The weight gives the text column the leftover width, so the OPEN tag stays at the right
        // edge and long labels are cut with an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = player.label,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "Installed on this device",
                color = Color(0xFFB3C2D0),
                fontSize = 11.sp,
            )
        }
        Text(
            text = "OPEN",
            color = Color(0xFFC2E8FF),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
