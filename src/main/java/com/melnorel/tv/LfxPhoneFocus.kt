/*
 * Draws the phone layout of the live-channel screen with Jetpack Compose: a header, a scrolling
 * category tab bar, a searchable channel list and a video preview bound to a shared Media3 player.
 * The composables keep almost no state of their own. They read and write fields on the PhoneLfx
 * object they are given, so tapping a tab, typing a query or picking a playlist changes values
 * that the list screen reads again when it recomposes. PhoneFocusScreen builds the (playlist,
 * channel) pairs, asks the guide object for programme data near the visible rows, and scrolls to
 * the playing channel when playback changes. FocusText and FocusAction are the shared text and
 * button pieces, and the four colours are their palette.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date

/**
 * Palette shared by this file and other internal code in the module. FocusLine is the unselected
 * border and divider colour, and FocusAccent marks selection.
 */
internal val FocusInk = Color(0xFFF2F1F5)
internal val FocusMuted = Color(0xFFA2AABD)
internal val FocusAccent = Color(0xFF69BFFF)
internal val FocusLine = Color(0xFF29303B)

/**
 * Wraps the TV Material Text. size is in sp, bold picks SemiBold, and text longer than maxLines
 * (two by default) ends in an ellipsis.
 */
@Composable
fun FocusText(
    text: String,
    size: Int = 13,
    color: Color = FocusInk,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
) = Text(
    text = text,
    modifier = modifier,
    fontSize = size.sp,
    color = color,
    fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
)

/**
 * Outlined button with a minimum height of 44 dp. selected switches both the border and the label
 * to the accent colour. The caller's modifier is applied first, so weights passed in act on the
 * outer box, and clickable comes before padding, so the whole padded area takes taps.
 */
@Composable
fun FocusAction(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) = Box(
    modifier
        .heightIn(min = 44.dp)
        .border(1.dp, if (selected) FocusAccent else FocusLine, RoundedCornerShape(8.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 11.dp),
    contentAlignment = Alignment.Center,
) { FocusText(label, 12, if (selected) FocusAccent else FocusInk) }

/**
 * Top bar with a title, a playlist chip and a settings button. Both controls only set fields or
 * call methods on lfx.
 */
@Composable
internal fun PhoneFocusHeader(lfx: PhoneLfx) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "LFX PLAYER",
            color = FocusInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.width(12.dp))
        // The chip takes the leftover width, capped at 150 dp. Tapping it sets lfx.choosePlaylist
        // to true, and nothing here sets it back.
        Box(
            Modifier
                .weight(1f)
                .widthIn(max = 150.dp)
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(24.dp))
                .border(1.dp, FocusLine, RoundedCornerShape(24.dp))
                .clickable { lfx.choosePlaylist = true }
                .padding(horizontal = 14.dp, vertical = 11.dp),
        ) {
            // Shows "My collection" when no profile is selected. The text is limited to one line,
            // so a long name is ellipsized and the chevron can be cut off with it.
            FocusText("${lfx.profile?.name ?: "My collection"}  ⌄", 11, maxLines = 1)
        }
        Spacer(Modifier.width(8.dp))
        // A 44 dp square touch target. The gear glyph alone says nothing to screen readers, so the
        // semantics block gives it the label "Settings". Tapping navigates to the "more" route.
        Box(
            Modifier
                .size(44.dp)
                .clickable { lfx.navigate("more") }
                .semantics { contentDescription = "Settings" },
            contentAlignment = Alignment.Center,
        ) { FocusText("⚙", 22) }
    }
}

/**
 * Horizontal, scrollable strip of category tabs. compact only reduces the bottom padding.
 */
@Composable
internal fun PhoneFocusCategories(lfx: PhoneLfx, compact: Boolean = false) {
    // A group becomes a tab only if lfx.visibility reports it enabled for the current profile id
    // and the "live" section. The profile id falls back to an empty id when no profile is
    // selected.
    val visible = lfx.groups.filter {
        lfx.visibility.enabled(lfx.profile?.id ?: "", "live", it.id)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = if (compact) 5.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        (listOf(TvCategory("", "All channels")) + visible).forEach { category ->
            val selected = lfx.group == category.id
            // A built-in "All channels" entry with id "" always comes first. Choosing it sets
            // lfx.group to empty, which PhoneFocusScreen treats as no category filter. Each tab is
            // as wide as its widest child (IntrinsicSize.Max), so the underline matches the label.
            Column(
                Modifier
                    .width(IntrinsicSize.Max)
                    .heightIn(min = 44.dp)
                    .clickable { lfx.group = category.id }
                    .padding(top = 12.dp, bottom = 5.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                FocusText(
                    category.name,
                    12,
                    if (selected) FocusInk else FocusMuted,
                    selected,
                    maxLines = 1,
                )
                // The underline is always laid out and is transparent when the tab is unselected,
                // so tab heights stay the same as the selection moves.
                Box(
                    Modifier
                        .padding(top = 9.dp)
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(if (selected) FocusAccent else Color.Transparent),
                )
            }
        }
    }
}

/**
 * Channel list for either the "favourites" page or the current playlist's live channels, with
 * search, a count, status lines and empty states.
 */
@Composable
internal fun PhoneFocusScreen(lfx: PhoneLfx) {
    val favs = lfx.page == "favourites"
    // version is one of the remember keys below, so a change in favVersion rebuilds the list even
    // though lfx.favorites itself is not a key.
    val version = lfx.favVersion
    val programmeGuide = lfx.mobileGuide
    // This single time value is passed to every row, so all rows measure programme progress
    // against the same moment.
    val nowTick = programmeGuide.now
    // Builds (playlist, channel) pairs. Favourites can come from any saved playlist: the entry's
    // stored channel is used, or else the channel is looked up in that playlist's cached live
    // data. Entries whose playlist is gone or whose channel is not found are dropped. The live
    // path filters by the selected group and by visibility, then pairs each channel with the
    // current profile; with no profile it yields nothing. Both paths then keep titles that contain
    // the query, ignoring case, and an empty query keeps all.
    val items = remember(lfx.channels, lfx.profiles, lfx.profile, lfx.query, lfx.group, favs, version) {
        (if (favs) lfx.favorites.entries().mapNotNull {
            val host = lfx.profiles.firstOrNull { profile -> profile.id == it.playlistId } ?: return@mapNotNull null
            val channel = it.channel ?: lfx.liveCache.peek(host.id)?.channels?.firstOrNull { item -> item.id == it.channelId } ?: return@mapNotNull null
            host to channel
        } else lfx.channels
            .filter { (lfx.group.isEmpty() || it.categoryId == lfx.group) && lfx.visibility.enabled(lfx.profile?.id ?: "", "live", it.categoryId) }
            .mapNotNull { channel -> lfx.profile?.let { it to channel } })
            .filter { it.second.title.contains(lfx.query, ignoreCase = true) }
    }
    val list = rememberLazyListState()
    val listProfileId = lfx.profile?.id
    // Restarts when the items or the profile change. Each time the set of visible row indices
    // changes, it requests guide data for the visible rows plus up to 18 below them. For example,
    // with rows 10–15 visible (6 rows), end = 10 + 6 + 18 = 34, clamped to items.lastIndex, so
    // channels 10..34 are requested.
    LaunchedEffect(items, listProfileId) {
        snapshotFlow { list.layoutInfo.visibleItemsInfo.map { it.index } }
            .collect { visible ->
                val first = visible.firstOrNull() ?: return@collect
                val end = (first + visible.size + 18).coerceAtMost(items.lastIndex)
                programmeGuide.ensureGuide((first..end).mapNotNull { index -> items.getOrNull(index)?.second })
            }
    }
    // Keyed only on the playing ids, so it scrolls when playback moves to another channel, not
    // when the filter changes. If the playing pair is not in items, indexOfFirst returns -1 and
    // the list does not scroll.
    LaunchedEffect(lfx.playingProfile?.id, lfx.playingChannel?.id) {
        val playing = lfx.playingChannel
        val index = items.indexOfFirst { it.first.id == lfx.playingProfile?.id && playing != null && it.second.id == playing.id }
        if (index >= 0) list.animateScrollToItem(index)
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(4.dp))
        // Tabs are hidden on the favourites page because the favourites items ignore lfx.group.
        if (!favs) PhoneFocusCategories(lfx)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The hint and the text field are stacked in one Box. The hint is drawn only while the
            // query is empty, and BasicTextField draws no background, so the hint shows through.
            Box(Modifier.weight(1f).padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                if (lfx.query.isEmpty()) FocusText(if (favs) "Search your favourites" else "Search channels", 13, FocusMuted)
                BasicTextField(
                    value = lfx.query,
                    onValueChange = { lfx.query = it },
                    singleLine = true,
                    textStyle = TextStyle(color = FocusInk, fontSize = 14.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            contentDescription = if (favs) "Search favourites" else "Search channels"
                        },
                )
            }
            // Number of pairs left after the page, category and search filters.
            FocusText(items.size.toString(), 11, FocusMuted)
        }
        // When channels and the guide are both loading, the channel message wins.
        if (lfx.busy || programmeGuide.loading) FocusText(
            if (lfx.busy) "Loading channels…" else "Updating programme guide…",
            11,
            FocusMuted,
            modifier = Modifier.padding(bottom = 7.dp),
        )
        // With no saved playlists, the add-playlist prompt is shown. Otherwise the empty message
        // appears only after channel loading ends, so a list that is still loading does not claim
        // to be empty.
        if (lfx.profiles.isEmpty()) Column(
            Modifier.padding(top = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FocusText(
                "Add your own Xtream Codes or M3U playlist to start watching.",
                14,
                FocusMuted,
                modifier = Modifier.padding(bottom = 18.dp),
            )
            FocusAction("Add your playlist", selected = true, onClick = { lfx.openPlaylistEditor() })
        } else if (items.isEmpty() && !lfx.busy) FocusText(
            if (favs) "Save channels from any playlist to keep them together here." else "No channels in this category. Try another category or playlist.",
            13,
            FocusMuted,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        val playing = lfx.playingChannel
        // Premium users get a guide preview above the list when a channel is playing but its pair
        // is not among the listed items, for example when a search or category hides it.
        if (lfx.policy.premium && playing != null && items.none { it.first.id == lfx.playingProfile?.id && it.second.id == playing.id }) PhoneGuidePreview(lfx)
        // weight(1f) gives the list the remaining height, so it scrolls inside the column.
        LazyColumn(Modifier.weight(1f), state = list) {
            // Keys join the playlist and channel ids, so the same channel from two playlists gets
            // distinct keys. The result of PhoneFocusRowContent is called with this item scope and
            // the index.
            itemsIndexed(items, key = { _, item -> item.first.id + ":" + item.second.id }) { index, _ ->
                PhoneFocusRowContent(items, lfx, programmeGuide, nowTick, favs)(this, index)
            }
        }
    }
}

/**
 * Video preview, programme info and controls for a channel played on the shared lfx.player.
 */
@Composable
internal fun PhoneFocusPreview(
    lfx: PhoneLfx,
    playlist: SavedPlaylist,
    channel: TvChannel,
    current: TvProgramme?,
    next: TvProgramme?,
) {
    // Seeded from the player when first composed and then kept in sync by the listener below.
    // remember has no key, so these values are seeded again only when the composable re-enters
    // composition.
    val paused = remember { mutableStateOf(!lfx.player.playWhenReady) }
    val failed = remember { mutableStateOf(lfx.player.playerError != null) }
    // Read so that favourite changes recompose the preview.
    lfx.favVersion
    // The listener is tied to one player instance. It is removed on dispose or when lfx.player
    // changes, so a replaced player stops updating this state.
    DisposableEffect(lfx.player) {
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(value: Boolean, reason: Int) { paused.value = !value }
            override fun onPlayerErrorChanged(error: PlaybackException?) { failed.value = error != null }
        }
        lfx.player.addListener(listener)
        onDispose { lfx.player.removeListener(listener) }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // factory binds the view to the player once, update binds it again on recomposition in
            // case lfx.player was swapped, and onRelease detaches it. The built-in controller is
            // off because the buttons below take its place, and keepScreenOn keeps the display
            // awake while the view is attached.
            AndroidView(
                factory = {
                    PlayerView(it).apply {
                        player = lfx.player
                        useController = false
                        keepScreenOn = true
                    }
                },
                update = { it.player = lfx.player },
                onRelease = { it.player = null },
                modifier = Modifier.fillMaxSize(),
            )
            // Error overlay. Retry calls playChannel with the same channel and playlist, and
            // failed clears only when the player reports a null error.
            if (failed.value) Column(
                Modifier
                    .align(Alignment.Center)
                    .background(Color(0xDD0B101A))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                FocusText("Could not start this channel.", 12)
                FocusAction("Retry", onClick = { lfx.playChannel(channel, playlist) })
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Epoch fields are in seconds and are multiplied by 1000 because Date takes
            // milliseconds. The NOW label shows when the current programme ends, in the device's
            // short time style. Without guide data it reads LIVE PREVIEW instead.
            val nowLabel = if (current != null) "NOW · " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(current.endEpoch * 1000)) else "LIVE PREVIEW"
            FocusText(nowLabel, 10, FocusAccent)
            if (next != null) FocusText("NEXT · " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(next.startEpoch * 1000)), 10, FocusMuted)
        }
        if (current != null) {
            // Tapping the current or next programme name opens details through the guide object,
            // given the channel, programme and playlist.
            FocusText(current.name, 13, modifier = Modifier.fillMaxWidth().clickable { lfx.mobileGuide.showDetails(channel, current, playlist) })
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 9.dp)
                    .height(3.dp)
                    .background(FocusLine),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fraction of the programme already shown, clamped to 0..1. The divisor is at
                // least 1, so a zero-length programme cannot divide by zero. For example, start
                // 1000, end 4600 and now 2800 give 1800 / 3600 = 0.5, which fills half the bar.
                val progress = ((lfx.mobileGuide.now - current.startEpoch).toFloat() / (current.endEpoch - current.startEpoch).coerceAtLeast(1L)).coerceIn(0f, 1f)
                Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(FocusAccent))
            }
        }
        if (next != null) {
            FocusText(
                next.name,
                11,
                FocusMuted,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { lfx.mobileGuide.showDetails(channel, next, playlist) }
                    .padding(top = 9.dp),
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FocusAction("Full screen", selected = true, modifier = Modifier.weight(1f), onClick = { lfx.openFullscreen() })
            // Both the label and the action follow paused, which mirrors playWhenReady through the
            // listener.
            FocusAction(if (paused.value) "Play" else "Pause", onClick = { if (paused.value) lfx.player.play() else lfx.player.pause() })
            // Reads "Saved ✓" when this playlist and channel pair is already in lfx.favorites.
            // Tapping passes the pair to lfx.favourite.
            FocusAction(if (lfx.favorites.contains(playlist.id, channel.id)) "Saved ✓" else "Save", onClick = { lfx.favourite(channel, playlist) })
        }
    }
}
