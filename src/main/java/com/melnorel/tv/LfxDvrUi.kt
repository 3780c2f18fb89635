/*
 * Compose screens for recording live TV to this device and playing the recordings back.
 * LfxRecordingDialog turns a choice (record now, a typed HHMM start, or a guide programme) into a
 * start and end pair in epoch milliseconds, which it passes to onStart; it does no scheduling
 * itself. LfxRecordingsScreen lists what LfxDvr.list returns, reloads it whenever its refresh
 * counter changes, and shows LfxRecordingPlayer in place of the list while a recording is
 * selected. DvrAction is the focusable button that every screen here uses.
 */
package com.melnorel.tv

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import java.io.File
import java.text.DateFormat
import java.util.Calendar

private val dvrBg = Color(0xFF071422)
internal val dvrCard = Color(0xFF14283F)
internal val dvrAccent = Color(0xFF5EB9FF)

/**
 * onFocusChanged comes before clickable in the chain, so it sees the focus of the node clickable
 * makes focusable. When a D-pad moves onto the box, the border width, border colour and background
 * all change.
 */
@Composable
fun DvrAction(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) Color.White else Color(0xFF35516D),
                RoundedCornerShape(4.dp),
            )
            .background(if (focused) Color(0xFF285C93) else dvrCard, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

@Composable
fun LfxRecordingDialog(
    channel: TvChannel,
    programmes: List<TvProgramme>,
    onStart: (Long, Long) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This is read once on first composition. The programme filter and every programme row then use
    // the same instant for as long as the dialog stays open.
    val now = remember { System.currentTimeMillis() }
    var startText by remember { mutableStateOf("") }
    var errorText by remember { mutableStateOf("") }
    // Programmes still running or starting within the next 48 hours
    val upcoming = remember(channel.id, programmes) {
        // Epochs are seconds and are scaled by 1000 before they are compared with now. The window
        // is 48 × 3,600,000 = 172,800,000 ms. After sorting by start time, only the 14 earliest
        // are kept. The list is rebuilt only when the channel id or the programmes change, not as
        // time passes.
        programmes
            .filter { it.endEpoch * 1000L > now && it.startEpoch * 1000L < now + 48L * 3_600_000L }
            .sortedBy { it.startEpoch }
            .take(14)
    }
    // The short date and time format follows the device locale. It is built once and shared with
    // every programme row.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }

    // Turning off the platform default width lets the fixed 670 dp width apply.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .width(670.dp)
                .height(545.dp)
                .background(dvrBg, RoundedCornerShape(4.dp))
                .border(1.dp, dvrAccent, RoundedCornerShape(4.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("RECORD LIVE TV", color = Color.White, fontSize = 21.sp)
            Text(channel.title, color = dvrAccent, fontSize = 16.sp)
            Text(
                "Records an unprotected direct .ts stream to this device. Leave the box powered on and awake; keep enough free storage.",
                color = Color(0xFFBAC8D9), fontSize = 12.sp,
            )
            // The warning and the settings shortcut appear only when LfxDvr reports that exact
            // scheduling is unavailable.
            if (!LfxDvr.isExactSchedulingAvailable(context)) {
                Text("Scheduled starts can be delayed. Allow exact alarms for better accuracy.", color = Color(0xFFFFCD91), fontSize = 12.sp)
                DvrAction("Enable precise scheduling in Android settings", {
                    // The exact-alarm settings action exists from Android 12 (S) on, so on older
                    // versions the click does nothing. runCatching absorbs a failure to start the
                    // activity. The package: URI opens this app's own entry.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runCatching {
                        context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }, Modifier.fillMaxWidth())
            }
            // The clock is read twice, so the end is 3 h (10,800,000 ms) after the start, plus the
            // few milliseconds between the two calls.
            DvrAction("● Record Now — up to 3 hours", { onStart(System.currentTimeMillis(), System.currentTimeMillis() + 3L * 3_600_000L) }, Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Or enter start time (24h, HHMM):", color = Color.White, fontSize = 12.sp)
                BasicTextField(
                    startText,
                    { startText = it.filter(Char::isDigit).take(4) },
                    Modifier.width(85.dp).background(dvrCard, RoundedCornerShape(5.dp)).padding(9.dp),
                    textStyle = TextStyle(Color.White, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                DvrAction("Schedule 3h", {
                    // The first two characters are the hour and the rest are the minute. The
                    // length check requires exactly four digits: "930" fails because "93" is out
                    // of range, while "0930" gives 9 and 30.
                    val hour = startText.take(2).toIntOrNull()
                    val minute = startText.drop(2).toIntOrNull()
                    if (startText.length == 4 && hour != null && minute != null && hour in 0..23 && minute in 0..59) {
                        // Next occurrence of the entered time, today or tomorrow
                        val calendar = Calendar.getInstance().apply {
                            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
                            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                            // A time equal to now also moves to tomorrow. DAY_OF_YEAR rolls the
                            // month and year over, so 31 December becomes 1 January.
                            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
                        }
                        val start = calendar.timeInMillis
                        onStart(start, start + 3L * 3_600_000L)
                    } else errorText = "Enter a time such as 1930 for 7:30 PM"
                })
            }
            if (errorText.isNotEmpty()) Text(errorText, color = Color(0xFFFFBCAD), fontSize = 12.sp)
            Text("RECORD A GUIDE PROGRAMME", color = dvrAccent, fontSize = 12.sp)
            if (upcoming.isEmpty()) Text("No upcoming programmes available in this channel's EPG.", color = Color.LightGray, fontSize = 13.sp)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row gets the fixed now, the shared format and onStart unchanged.
                items(upcoming.size) { index -> LfxRecordingDialogItemContent(upcoming, now, format, onStart).invoke(this, index) }
            }
            DvrAction("Cancel", onDismiss)
        }
    }
}

@Composable
fun LfxRecordingsScreen() {
    val context = LocalContext.current
    // This counter is the key of the remember below. Raising it makes LfxDvr.list run again during
    // composition.
    val refreshState = remember { mutableStateOf(0) }
    var refresh by refreshState
    val selectedState = remember { mutableStateOf<LfxRecording?>(null) }
    var selected by selectedState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val recordings = remember(refresh) { LfxDvr.list(context) }
    // While a recording is selected, it replaces the whole screen, and the return skips the list.
    // BackHandler clears the selection, so Back returns to the list instead of leaving the screen.
    selected?.let { recording ->
        BackHandler { selected = null }
        // A null file or a file that does not exist shows only the message. Back still clears the
        // selection.
        LfxDvr.file(context, recording)?.takeIf { it.exists() }?.let { file -> LfxRecordingPlayer(file) { selected = null } }
            ?: Text("Recording file is missing", color = Color.White)
        return
    }
    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("MY RECORDINGS", color = Color.White, fontSize = 20.sp)
            DvrAction("↻ Refresh", { refresh++ })
        }
        Text("Recordings are stored on this Android device, not in the cloud. Recording needs power, network access, permitted streams and storage.", color = Color.LightGray, fontSize = 12.sp)
        if (recordings.isEmpty()) Text("Nothing recorded or scheduled yet. Open a live channel, press OK, then choose Record.", color = Color.LightGray, fontSize = 13.sp)
        if (message.isNotBlank()) Text(message, color = dvrAccent, fontSize = 12.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each row's state tied to its recording across refreshes.
            // LfxRecordingItem receives three states: the selection for playback, the refresh
            // counter, and the status message.
            items(recordings.size, key = { recordings[it].id }) { index ->
                LfxRecordingItem(recordings, context, selectedState, refreshState, messageState)(this, index)
            }
        }
    }
}

@Composable
private fun LfxRecordingPlayer(file: File, onBack: () -> Unit) {
    val context = LocalContext.current
    // One player is built per file path. prepare and playWhenReady start playback as soon as it is
    // created.
    val player = remember(file.absolutePath) {
        ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(Uri.fromFile(file))); prepare(); playWhenReady = true }
    }
    // The player is registered when this composable enters. Its disposal runs when it leaves or
    // when the player instance changes.
    DisposableEffect(player) { PlaybackRegistry.register(player); onDispose { LfxRecordingPlayerDisposable(player).dispose() } }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        DvrAction("← Recordings", onBack)
        // update assigns the player again on recomposition, so the view follows a newly remembered
        // player.
        AndroidView(factory = { ctx -> PlayerView(ctx).apply { this.player = player; useController = true } }, modifier = Modifier.weight(1f).fillMaxWidth(), update = { it.player = player })
    }
}
