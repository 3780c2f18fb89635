/*
 * The live timeline: one row per channel with its programmes laid out in half-hour slots, for the
 * active playlist (LiveTimeline) or for every playlist merged (UnifiedLiveTimeline). Holding OK on
 * a row opens the channel action menu: favourite, play, external player.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One slot is half an hour in seconds. Four visible slots make a window of two hours.
 */
private const val SLOT_SECONDS = 1_800L
private const val VISIBLE_SLOTS = 4
/**
 * Formats slot labels as hours and minutes in the default time zone.
 */
private val timelineClock = SimpleDateFormat("HH:mm", Locale.getDefault())

/** Runs the chosen entry of the channel action menu, then closes the menu. */
internal fun performAction(
    onToggleFavorite: (Int) -> Unit,
    channel: TvChannel,
    onSelect: (TvChannel) -> Unit,
    credentials: XtreamCredentials,
    format: String,
    favoriteMenuChannel: MutableState<TvChannel?>,
    externalRequest: MutableState<ExternalPlaybackRequest?>,
    index: Int,
) {
    // The menu closes before the action runs, so every entry leaves the timeline without an open
    // menu.
    favoriteMenuChannel.value = null
    when (index) {
        // The indexes follow the names order in ChannelActionMenu: 0 favourite, 1 play, 2 external
        // player.
        0 -> onToggleFavorite(channel.id)
        1 -> onSelect(channel)
        // If the stream URL cannot be built, the request stays null and no picker opens.
        2 -> externalRequest.value = runCatching { ExternalPlaybackRequest(channel.title, XtreamClient(credentials).streamUrl(channel, format)) }.getOrNull()
    }
}

@Composable
fun LiveTimeline(
    channels: List<TvChannel>,
    current: TvChannel?,
    guide: Map<Int, List<TvProgramme>>,
    favorites: List<Int>,
    credentials: XtreamCredentials,
    onSelect: (TvChannel) -> Unit,
    onToggleFavorite: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // Epoch seconds rounded down to the half hour: 1000000 / 1800 = 555, and 555 * 1800 = 999000.
    // It is remembered, so the grid does not move while the screen stays open.
    val gridStart = remember { System.currentTimeMillis() / 1000 / SLOT_SECONDS * SLOT_SECONDS }
    val timeOffsetSlots = remember { mutableIntStateOf(0) }
    val firstChannelFocus = remember { FocusRequester() }
    val favoriteMenuChannel = remember { mutableStateOf<TvChannel?>(null) }
    val externalRequest = remember { mutableStateOf<ExternalPlaybackRequest?>(null) }
    // The row focused last on this screen. It takes priority over the playing channel when picking
    // the row that gets firstChannelFocus.
    val localFocusedChannelId = remember { mutableStateOf<Int?>(null) }
    // Falls back from the last focused row to the playing channel and then to the first channel,
    // as a string key.
    val focusRowKey = (localFocusedChannelId.value ?: current?.id ?: channels.firstOrNull()?.id).toString()
    // The shift lambda clamps the offset to 0..12 slots, so the window can move at most 6 hours
    // ahead and never before gridStart.
    val content = LiveTimelineItemContent(
        channels, current, guide, favorites, gridStart, { timeOffsetSlots.value = (timeOffsetSlots.value + it).coerceIn(0, 12) },
        focusRowKey, firstChannelFocus, {}, onSelect, timeOffsetSlots, favoriteMenuChannel, localFocusedChannelId,
    )
    // Rows are keyed by channel id, and the favourite menu state doubles as TimelineFrame's menu
    // so that Back closes it.
    TimelineFrame("TV GUIDE", null, gridStart, timeOffsetSlots.value, channels.size, { channels[it].id }, firstChannelFocus, favoriteMenuChannel, onBack, { content(this, it) }) {
        favoriteMenuChannel.value?.let { channel ->
            ChannelActionMenu(channel, channel.id in favorites, credentials, onToggleFavorite, onSelect, favoriteMenuChannel, externalRequest)
        }
        externalRequest.value?.let { ExternalPlayerPicker(it, onDismiss = { externalRequest.value = null }) }
    }
}

@Composable
fun UnifiedLiveTimeline(
    rows: List<UnifiedLiveChannel>,
    activeId: String?,
    current: TvChannel?,
    loading: Boolean,
    onSelect: (UnifiedLiveChannel) -> Unit,
    credentialsOf: (UnifiedLiveChannel) -> XtreamCredentials,
    onToggleFavorite: (UnifiedLiveChannel) -> Unit,
    onBack: () -> Unit,
) {
    // Same half-hour rounding as in LiveTimeline, remembered for the life of the screen.
    val gridStart = remember { System.currentTimeMillis() / 1000 / SLOT_SECONDS * SLOT_SECONDS }
    val timeOffsetSlots = remember { mutableIntStateOf(0) }
    val firstChannelFocus = remember { FocusRequester() }
    val actionRow = remember { mutableStateOf<UnifiedLiveChannel?>(null) }
    val localFocusedRowKey = remember { mutableStateOf<String?>(null) }
    val externalRequest = remember { mutableStateOf<ExternalPlaybackRequest?>(null) }
    // A fresh holder is made whenever actionRow changes, starting from its channel. This gives
    // TimelineFrame and the menu a TvChannel state that they can set to null.
    val menuChannel = remember(actionRow.value) { mutableStateOf(actionRow.value?.channel) }
    // When the frame or the menu clears menuChannel, the unified row is cleared too, which removes
    // the menu.
    LaunchedEffect(menuChannel.value) { if (menuChannel.value == null) actionRow.value = null }
    // Focus goes to the last focused row, else to the row with the active playlist and the playing
    // channel, else to the first row.
    val focusRowKey = localFocusedRowKey.value ?: rows.firstOrNull { it.playlistId == activeId && it.channel.id == current?.id }?.key ?: rows.firstOrNull()?.key
    val content = UnifiedLiveTimelineItem(
        rows, activeId, current, gridStart, { timeOffsetSlots.value = (timeOffsetSlots.value + it).coerceIn(0, 12) },
        focusRowKey, firstChannelFocus, {}, onSelect, timeOffsetSlots, actionRow, localFocusedRowKey,
    )
    // Rows are keyed by their own key, and the status line shows while playlists are still
    // loading.
    TimelineFrame("ALL PLAYLISTS", if (loading) "Loading playlists…" else null, gridStart, timeOffsetSlots.value, rows.size, { rows[it].key }, firstChannelFocus, menuChannel, onBack, { content(this, it) }) {
        actionRow.value?.let { entry ->
            ChannelActionMenu(entry.channel, entry.favorite, credentialsOf(entry), { onToggleFavorite(entry) }, { onSelect(entry) }, menuChannel, externalRequest, entry.playlistName)
        }
        externalRequest.value?.let { ExternalPlayerPicker(it, onDismiss = { externalRequest.value = null }) }
    }
}

@Composable
private fun TimelineFrame(
    title: String,
    status: String?,
    gridStart: Long,
    offsetSlots: Int,
    count: Int,
    key: (Int) -> Any,
    firstChannelFocus: FocusRequester,
    menu: MutableState<TvChannel?>,
    onBack: () -> Unit,
    item: @Composable LazyItemScope.(Int) -> Unit,
    overlays: @Composable () -> Unit,
) {
    // Lazy rows are placed a frame after the list, so focus is retried for a few frames. Closing
    // the menu gives focus back to the row it was opened on.
    LaunchedEffect(count > 0, menu.value == null) {
        // No focus request while the list is empty or a menu is open. Closing the menu changes the
        // effect key and runs this again.
        if (count == 0 || menu.value != null) return@LaunchedEffect
        // Tries for up to six frames and stops at the first success. A request that throws counts
        // as a failure.
        repeat(6) {
            withFrameNanos { }
            if (runCatching { firstChannelFocus.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF07101C))
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || (event.key != Key.Back && event.key != Key.Escape)) return@onKeyEvent false
                // Back closes the menu first and leaves the screen only when no menu is open. As
                // onKeyEvent, this runs after focused children have had the key.
                if (menu.value != null) menu.value = null else onBack()
                true
            }
            .focusable()
            .padding(24.dp)
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(34.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.width(240.dp), color = Color(0xFF6ACBFF), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Slot i is labelled gridStart + (offset + i) * 1800. With offset 2, the first
                // label is one hour after gridStart.
                repeat(VISIBLE_SLOTS) { slot ->
                    Text(timelineClock.format(Date((gridStart + (offsetSlots + slot) * SLOT_SECONDS) * 1000)), Modifier.weight(1f), color = Color(0xFF98ACBC), fontSize = 12.sp)
                }
            }
            status?.let { Text(it, color = Color(0xFF98ACBC), fontSize = 12.sp) }
            // The LazyColumn below is still composed, with no items.
            if (count == 0) Text("No channels", color = Color.White, fontSize = 16.sp)
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Stable keys keep each row's remembered state, such as its hold job and focus,
                // while the list changes.
                items(count, key = key) { index -> item(index) }
            }
        }
        overlays()
    }
}

@Composable
fun TimelineChannelRow(
    channel: TvChannel,
    active: Boolean,
    programmes: List<TvProgramme>?,
    favorite: Boolean,
    gridStart: Long,
    timeOffsetSlots: Int,
    shift: (Int) -> Unit,
    focusRequester: FocusRequester?,
    onLongPress: () -> Unit,
    playlistName: String?,
    onTapFocus: () -> Unit,
    onSelectFocused: () -> Unit,
) {
    // The scope belongs to the row, so a pending long-press job ends when the row leaves
    // composition.
    val scope = rememberCoroutineScope()
    val holdJob = remember { mutableStateOf<Job?>(null) }
    // centerHeld marks an OK press being timed, and longPressFired marks that the hold already
    // opened the menu.
    val centerHeld = remember { mutableStateOf(false) }
    val longPressFired = remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    DisposableEffect(Unit) { TimelineChannelRowDisposeEffect(holdJob) }
    // With offset 1, the window runs from gridStart + 1800 to gridStart + 9000.
    val windowStart = gridStart + timeOffsetSlots * SLOT_SECONDS
    val windowEnd = windowStart + VISIBLE_SLOTS * SLOT_SECONDS
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .onFocusChanged { state -> focused = state.isFocused; if (state.isFocused) onTapFocus() }
            .onPreviewKeyEvent { event ->
                val ok = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                when {
                    // The first key-down starts the long-press timer. Repeated key-downs while OK
                    // is held are consumed without starting another timer.
                    ok && event.type == KeyEventType.KeyDown -> {
                        if (!centerHeld.value && !longPressFired.value) {
                            centerHeld.value = true
                            holdJob.value = scope.launch { timelineChannelRowLongPress(onLongPress, centerHeld, longPressFired) }
                        }
                        true
                    }
                    // Release cancels the timer. After a long press, the release only resets the
                    // flag; otherwise a short press selects the row.
                    ok && event.type == KeyEventType.KeyUp -> {
                        holdJob.value?.cancel()
                        if (longPressFired.value) longPressFired.value = false
                        else if (centerHeld.value) { centerHeld.value = false; onSelectFocused() }
                        true
                    }
                    // Right always asks for a shift, which the caller clamps. Left is taken only
                    // when the offset is above 0; otherwise it falls through to normal focus
                    // movement.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight -> { shift(1); true }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && timeOffsetSlots > 0 -> { shift(-1); true }
                    else -> false
                }
            }
            .pointerInput(channel.id) { timelineChannelRowTapGestures(onLongPress, onSelectFocused) }
            .focusable()
            .background(if (focused) Color(0xFF1D3A58) else if (active) Color(0xFF12304A) else Color(0xFF0E1826), RoundedCornerShape(4.dp))
            .let { if (focused) it.border(2.dp, Color(0xFF6ACBFF), RoundedCornerShape(4.dp)) else it },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(240.dp).padding(horizontal = 10.dp)) {
            Text((if (favorite) "★ " else "") + channel.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            playlistName?.let { Text(it, color = Color(0xFF98ACBC), fontSize = 11.sp, maxLines = 1) }
        }
        // Keeps programmes that overlap the window at all, sorted by start.
        val shown = programmes.orEmpty().filter { it.endEpoch > windowStart && it.startEpoch < windowEnd }.sortedBy { it.startEpoch }
        if (shown.isEmpty()) Text("No guide information", Modifier.weight(1f), color = Color(0xFF98ACBC), fontSize = 12.sp)
        shown.forEach { programme ->
            val span = (minOf(programme.endEpoch, windowEnd) - maxOf(programme.startEpoch, windowStart)).coerceAtLeast(60L)
            Box(Modifier.weight(span.toFloat()).fillMaxHeight().padding(horizontal = 1.dp).background(Color(0xFF16253A), RoundedCornerShape(3.dp)).padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
                Text(programme.name, color = Color(0xFFE0E9F8), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun ChannelActionMenu(
    channel: TvChannel,
    favorite: Boolean,
    credentials: XtreamCredentials,
    onToggleFavorite: (Int) -> Unit,
    onSelect: (TvChannel) -> Unit,
    favoriteMenuChannel: MutableState<TvChannel?>,
    externalRequest: MutableState<ExternalPlaybackRequest?>,
    playlistName: String? = null,
) {
    val names = listOf(if (favorite) "Remove from favourites" else "Add to favourites", "Play", "Open in external player")
    // The menu opens while the OK press that held the row is still down.
    val awaitingOriginalOkRelease = remember(channel) { mutableStateOf(true) }
    // The highlighted entry goes back to the first entry for each new channel.
    val actionIndex = remember(channel) { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }
    // The menu column takes focus when it opens for a channel, so its key handler receives keys.
    LaunchedEffect(channel) { runCatching { focus.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color(0xB3000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .width(420.dp)
                .focusRequester(focus)
                .onPreviewKeyEvent(LiveTimelineKeyHandler(names, awaitingOriginalOkRelease, actionIndex, onToggleFavorite, channel, onSelect, credentials, "ts", favoriteMenuChannel, externalRequest))
                .focusable()
                .background(Color(0xFF101C29), RoundedCornerShape(6.dp))
                .border(1.dp, Color(0xFF31516C), RoundedCornerShape(6.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(channel.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            playlistName?.let { Text(it, color = Color(0xFF98ACBC), fontSize = 12.sp) }
            // The highlight follows actionIndex. A tap on an entry goes through
            // LiveTimelineTapHandler with that entry's index.
            names.forEachIndexed { index, name ->
                val selected = index == actionIndex.value
                Text(
                    name,
                    Modifier
                        .fillMaxWidth()
                        .pointerInput(channel, index) { with(LiveTimelineTapHandler(index, actionIndex, onToggleFavorite, channel, onSelect, credentials, "ts", favoriteMenuChannel, externalRequest)) { invoke() } }
                        .background(if (selected) Color(0xFF6ACBFF) else Color(0xFF1A2A3C), RoundedCornerShape(4.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = if (selected) Color(0xFF07101C) else Color.White,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
