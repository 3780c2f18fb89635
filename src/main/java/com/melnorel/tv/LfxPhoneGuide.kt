/*
 * Builds the phone's live TV guide screens with Jetpack Compose: a portrait channel list, a
 * landscape grid with a six-hour timeline, and a sports guide whose layout follows the
 * orientation. Every screen reads and writes shared state on PhoneLfx, such as query, group,
 * profile and choosePlaylist, and navigates through it. Programme data comes from lfx.mobileGuide,
 * which each list asks to load entries for the rows currently on screen through ensureGuide. Live
 * previews embed a Media3 PlayerView through AndroidView: lfx.player is attached on creation and
 * on each update, and detached on release. Small helpers supply the shared colours, text and chip
 * styling, and format epoch seconds as short local times.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.aspectRatio
import android.content.res.Configuration
import androidx.compose.foundation.layout.PaddingValues
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.lazy.LazyListScope


/**
 * Shared palette for the guide: muted grey for secondary text, blue accent for headings and
 * selection, and the dark fill behind chips and cells.
 */
internal val GuideMuted = Color(0xFFA2AABD)
internal val GuideAccent = Color(0xFF69BFFF)
internal val GuideSurface = Color(0xFF151D2B)

/**
 * Single styled text for the whole guide, so callers only choose size in sp, colour, weight and
 * line count; text past maxLines is cut with an ellipsis.
 */
@Composable
internal fun GuideText(
    text: String,
    size: Int = 12,
    color: Color = Color.White,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Multiplies by 1000 because Date takes milliseconds: 1,800 seconds becomes 1,800,000 ms. The
 * result is formatted in the device's default locale and time zone at SHORT length.
 */
internal fun guideTime(epochSeconds: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(epochSeconds * 1000))

// Small section heading above the guide's lists.
@Composable
internal fun GuideTitle(text: String) = GuideText(text, 11, GuideAccent, true)

/**
 * Selectable pill used for playlist and sport filters; the selected state changes the fill, the
 * border and the text colour together.
 */
@Composable
internal fun GuideChip(
    text: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // The 44 dp minimum height keeps the chip a usable touch target. Because clickable comes
    // before padding, the padded area also reacts to taps.
    Box(
        modifier =
            Modifier
                .heightIn(min = 44.dp)
                .background(
                    if (selected) Color(0xFF173D60) else GuideSurface,
                    RoundedCornerShape(9.dp),
                )
                .border(
                    1.dp,
                    if (selected) GuideAccent else Color(0xFF2B3850),
                    RoundedCornerShape(9.dp),
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        GuideText(text, bold = true, color = if (selected) Color.White else GuideMuted)
    }
}


@Composable
fun PhoneGuidePreview(lfx: PhoneLfx, wide: Boolean = false) {
    // Only shown for premium users with a live channel and no item open.
    if (!lfx.policy.premium || lfx.playingChannel == null || lfx.watchItem != null) return
    // Fixed-size video on the left with title, playlist name and a full screen action filling the
    // remaining width.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The lambdas are remembered so AndroidView gets the same instances on each recomposition;
        // factory and update are rebuilt only when lfx changes.
        val factory = remember(lfx) {
            { ctx: Context ->
                PlayerView(ctx).apply {
                    player = lfx.player
                    useController = false
                    keepScreenOn = true
                }
            }
        }
        // Clearing the player when the view leaves composition stops the discarded PlayerView from
        // keeping a reference to the shared player.
        val release = remember { { v: PlayerView -> v.player = null } }
        // The factory runs only once per view, so this reattaches lfx.player on each recomposition
        // in case the player has changed.
        val update = remember(lfx) { { v: PlayerView -> v.player = lfx.player } }
        // Wide layouts make the video 138 dp wide instead of 120 dp, at a fixed 90 dp height.
        AndroidView(
            factory = factory,
            modifier = Modifier.width(if (wide) 138.dp else 120.dp).height(90.dp).background(Color.Black),
            onRelease = release,
            update = update
        )
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GuideText(lfx.playingTitle, 13, bold = true)
            // Falls back to an empty line when no playing profile is set, so the layout keeps its
            // shape.
            GuideText(lfx.playingProfile?.name ?: "", 10, GuideMuted)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FocusAction("Full screen", Modifier, true) { lfx.openFullscreen() }
            }
        }
    }
}

/**
 * Portrait guide: optional preview, status notices, then a lazy list of filtered channels whose
 * programme data loads as rows scroll into view.
 */
@Composable
fun PhonePortraitGuide(lfx: PhoneLfx) {
    val guide = lfx.mobileGuide
    val now = guide.now
    // A channel is kept when it matches the selected group (a blank group means all), contains the
    // query ignoring case, and has its category enabled for "live" under the current profile id
    // (empty when there is no profile). The result is recomputed only when one of the listed keys
    // changes.
    val channels = remember(lfx.channels, lfx.query, lfx.group, lfx.profile?.id) {
        lfx.channels.filter {
            (lfx.group.isBlank() || it.categoryId == lfx.group) && it.title.contains(
                lfx.query,
                true
            ) && lfx.visibility.enabled(lfx.profile?.id.orEmpty(), "live", it.categoryId)
        }
    }
    // The state is hoisted so the effect below can watch which rows are laid out.
    val guideListState = rememberLazyListState()
    // Passes the indexes of the visible rows on to the guide whenever they change.
    LaunchedEffect(channels, lfx.profile?.id) {
        // snapshotFlow emits again whenever the visible index list changes. Restarting on new
        // channels or profile keeps the indexes tied to the current filtered list.
        snapshotFlow { guideListState.layoutInfo.visibleItemsInfo.map { item -> item.index } }
            .collect { indexes ->
                if (indexes.isNotEmpty()) {
                    // Covers the whole min..max span, so visible indexes [3, 4, 5] request
                    // channels 3 to 5. getOrNull drops any index past the end of the list.
                    guide.ensureGuide((indexes.min()..indexes.max()).mapNotNull(channels::getOrNull))
                }
            }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PhoneGuidePreview(lfx)
        // Shown while the guide reports loading; the list stays visible underneath.
        if (guide.loading) {
            GuideText(
                "Updating guide…",
                11,
                GuideAccent,
                modifier = Modifier.padding(bottom = 7.dp)
            )
        }
        // The empty notice waits until lfx is no longer busy, so it does not flash while channels
        // are still loading.
        if (channels.isEmpty() && !lfx.busy) {
            GuideText(
                "No channels in this view. Try another category or playlist.",
                13,
                GuideMuted
            )
        }
        // Channel rows are spaced 10 dp apart and fill the rest of the column.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = guideListState,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) { ->
            val key: (Int) -> Any = { channels[it].id }
            // Item keys are channel ids and must be unique within the list, as LazyColumn
            // requires; this lets rows keep their state when the filter reorders them.
            val contentType: (Int) -> Any? = { null }
            // PhonePortraitGuideItem returns a function that is called with the item scope and the
            // row index to draw that row.
            items(channels.size, key, contentType) { index ->
                PhonePortraitGuideItem(channels, guide, now, lfx)(this, index)
            }
        }
    }
}


/**
 * Landscape guide: a top bar of search and actions, a category column, and a grid of channels
 * against twelve 30-minute slots that all scroll sideways together.
 */
@Composable
fun PhoneWideGuide(lfx: PhoneLfx) {
    val mobileGuide = lfx.mobileGuide
    val now = mobileGuide.now
    // Slot length in seconds (30 minutes).
    val guideSlot = 30 * 60L
    // Rounds now down to a slot boundary: now = 1,000,000 gives 555 × 1,800 = 999,000. Keying on
    // now / guideSlot recomputes it only when a new slot begins.
    val guideStart = remember(now / guideSlot) { (now / guideSlot) * guideSlot }
    // Six hours of guide after the start slot
    val guideEnd = guideStart + 6 * 60 * 60L
    // One scroll state shared by the time header and every channel row.
    val timelineScroll = rememberScrollState()
    val rows = rememberLazyListState()
    // Takes off 24 dp for the 12 dp horizontal padding on each side. For an 800 dp screen, screenW
    // is 776, leftWidth is 139.68 dp (within 112–160) and channelWidth is 131.92 dp (within
    // 112–150).
    val screenW = LocalConfiguration.current.screenWidthDp - 24
    val leftWidth = (screenW * 0.18f).coerceIn(112f, 160f).dp
    val channelWidth = (screenW * 0.17f).coerceIn(112f, 150f).dp
    // Same filter rule as the portrait guide, so both layouts show the same channels for the same
    // query, group and profile.
    val filtered = remember(lfx.channels, lfx.query, lfx.group, lfx.profile?.id) {
        lfx.channels.filter {
            (lfx.group.isBlank() || it.categoryId == lfx.group) &&
                it.title.contains(lfx.query, true) &&
                lfx.visibility.enabled(lfx.profile?.id.orEmpty(), "live", it.categoryId)
        }
    }
    // Unlike the portrait guide, this passes only the visible indexes themselves and does not skip
    // an empty list.
    LaunchedEffect(filtered, lfx.profile?.id) {
        // Load guide data for the rows that scroll into view
        snapshotFlow { rows.layoutInfo.visibleItemsInfo.map { it.index } }
            .collect { indices -> mobileGuide.ensureGuide(indices.mapNotNull { filtered.getOrNull(it) }) }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Opens the playlist chooser by setting a flag on lfx; the label falls back to
            // "Playlists" when there is no profile.
            FocusAction(lfx.profile?.name ?: "Playlists", Modifier.widthIn(max = 140.dp)) { lfx.choosePlaylist = true }
            Box(Modifier.weight(1f).background(GuideSurface, RoundedCornerShape(9.dp)).padding(horizontal = 12.dp, vertical = 13.dp), contentAlignment = Alignment.TopStart) {
                // Placeholder is drawn first, so the text field sits over it, and it disappears
                // once the query has any text.
                if (lfx.query.isEmpty()) GuideText("Search channels", 12, GuideMuted)
                BasicTextField(
                    lfx.query,
                    { lfx.query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Search guide channels" },
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 13.sp)
                )
            }
            FocusAction("Sports") { lfx.navigate("sports") }
            FocusAction("Settings") { lfx.navigate("more") }
            // Refresh re-attaches the guide to the current profile with its cached live data and a
            // true flag. It does nothing when no profile is selected.
            FocusAction("↻") { lfx.profile?.let { mobileGuide.attach(it, lfx.liveCache.peek(it.id), true) } }
        }
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PhoneLandscapeCategories(lfx, Modifier.width(leftWidth).fillMaxHeight())
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Same condition as in PhoneGuidePreview, checked here so the landscape preview
                // layout is used instead.
                if (lfx.policy.premium && lfx.playingChannel != null && lfx.watchItem == null) {
                    PhoneLandscapePreview(lfx)
                }

                Row(Modifier.fillMaxWidth().semantics { contentDescription = "Landscape EPG timeline" }.background(Color(0xFF152E49))) {
                    GuideText("CHANNEL", 10, GuideMuted, true, Modifier.width(channelWidth).padding(10.dp))
                    Row(Modifier.weight(1f).horizontalScroll(timelineScroll)) {
                        // Twelve 90 dp header cells, one per slot, labelled with each slot's start
                        // time and matching the twelve cells in each channel row.
                        repeat(12) { i ->
                            Box(Modifier.width(90.dp).height(30.dp).border(0.5.dp, Color(0xFF344258)).padding(start = 8.dp), contentAlignment = Alignment.CenterStart) {
                                GuideText(guideTime(guideStart + i * guideSlot), 10, GuideMuted)
                            }
                        }
                    }
                }
                LazyColumn(Modifier.fillMaxSize(), state = rows) {
                    items(filtered, key = { it.id }) { channel ->
                        val programmes = mobileGuide.entries[channel.id].orEmpty().filter { it.endEpoch > guideStart && it.startEpoch < guideEnd }
                        // Highlights the row of the channel that is playing; tapping anywhere on
                        // the row plays that channel.
                        Row(Modifier.fillMaxWidth().heightIn(min = 58.dp).background(if (lfx.playingChannel?.id == channel.id) Color(0x223D6BFF) else Color.Transparent).clickable { lfx.playChannel(channel) }.padding(vertical = 3.dp)) {
                            Box(Modifier.width(channelWidth).background(GuideSurface, RoundedCornerShape(8.dp)).padding(8.dp)) {
                                GuideText(channel.title, 11, Color.White, false, Modifier, 2)
                            }
                            // Shares timelineScroll with the header, so all rows and the time header
                            // scroll sideways together.
                            Row(Modifier.weight(1f).horizontalScroll(timelineScroll)) {
                                // Each cell shows the first programme in entry order that overlaps
                                // its slot, so a 90-minute programme fills three cells. The border
                                // is white when now falls inside that programme. An empty slot
                                // shows the slot time and a dash, and a blank programme name also
                                // shows a dash.
                                repeat(12) { slot ->
                                    val start = guideStart + slot * guideSlot; val end = start + guideSlot; val programme = programmes.firstOrNull { start < it.endEpoch && end > it.startEpoch }; val current = programme != null && now >= programme.startEpoch && now < programme.endEpoch
                                    Box(Modifier.width(90.dp).height(58.dp).border(0.5.dp, if (current) Color.White else Color(0xFF344258)).background(GuideSurface).padding(6.dp)) {
                                        Column { GuideText(guideTime(programme?.startEpoch ?: start), 11, Color.White); GuideText(programme?.name?.ifBlank { "—" } ?: "—", 9, Color(0xFFB7BFD1), false, Modifier, 2) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}


/**
 * Side list of live categories with a blank-id "All channels" entry first; tapping an item is
 * handled by PhoneLandscapeCategoryItem.
 */
@Composable
private fun PhoneLandscapeCategories(lfx: PhoneLfx, modifier: Modifier) {
    // "All channels" first, then the live groups enabled for the current profile
    val categories = listOf(TvCategory("", "All channels")) + lfx.groups.filter { category ->
        lfx.visibility.enabled(lfx.profile?.id ?: "", "live", category.id)
    }
    // Counts channels per category id across all channels, before any query or group filter.
    val counts = remember(lfx.channels) { lfx.channels.groupingBy { it.categoryId }.eachCount() }
    val state = rememberLazyListState()
    // Bring the selected group into view when it is not already visible
    LaunchedEffect(lfx.group, categories) {
        // An index of -1 means the selected group is not in the list, for example when it is
        // hidden for this profile, so nothing scrolls.
        val index = categories.indexOfFirst { it.id == lfx.group }
        if (index >= 0 && state.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            // Scrolls only when the item is off screen, so picking a visible category does not
            // jump the list.
            state.scrollToItem(index)
        }
    }
    Column(modifier.semantics { contentDescription = "Landscape categories" }) {
        GuideText("CATEGORIES", 10, GuideMuted, true, Modifier.height(30.dp).padding(start = 10.dp, top = 8.dp))
        LazyColumn(
            Modifier.fillMaxSize(),
            state = state,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Keys are category ids, and the blank id of "All channels" must not also be used by a
            // real group.
            items(categories.size, key = { categories[it].id }) { index ->
                PhoneLandscapeCategoryItem(index, categories, lfx, counts)
            }
        }
    }
}


// Landscape layout: video preview beside the playing channel's current and next programme,
// with a full screen action.
@Composable
private fun PhoneLandscapePreview(lfx: PhoneLfx) {
    // On a 360 dp tall screen the preview is 93.6 dp high, kept within 80 to 112 dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp
    val previewHeight = (screenHeight * 0.26f).coerceIn(80f, 112f).dp
    val guide = lfx.mobileGuide
    val channel = lfx.playingChannel
    val channelPlaylist = lfx.playingProfile
    // Uses the guide's entries only when the playing channel belongs to the playlist the guide is
    // loaded for and it has entries; otherwise it falls back to lfx.programmes.
    val channelGuide = if (channelPlaylist?.id == guide.playlistId) {
        guide.entries[channel?.id].orEmpty().ifEmpty { lfx.programmes }
    } else {
        lfx.programmes
    }
    // Drops finished programmes and sorts by start. With now = 100 and programmes 50–120 and
    // 120–180, current is 50–120 and next is 120–180.
    val upcoming = channelGuide.filter { it.endEpoch > guide.now }.sortedBy { it.startEpoch }
    val current = upcoming.firstOrNull { it.startEpoch <= guide.now }
    val next = upcoming.firstOrNull { it.startEpoch > guide.now }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .height(previewHeight)
            .semantics { contentDescription = "Landscape channel preview" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // These lambdas are not remembered, but the effect matches PhoneGuidePreview: the player
        // is attached on create and update and cleared on release.
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    player = lfx.player
                    useController = false
                    keepScreenOn = true
                }
            },
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(16f / 9f)
                .background(Color.Black),
            onRelease = { view -> view.player = null },
            update = { view -> view.player = lfx.player }
        )
        Column(
            Modifier
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            GuideText(lfx.playingTitle, 12, GuideAccent, true, maxLines = 1)
            // Tapping the current or next line opens its details for the playing channel and
            // playlist; the tap does nothing when there is no playing channel.
            if (current != null) {
                GuideText(
                    "NOW  ${current.name}",
                    13,
                    bold = true,
                    modifier = Modifier.clickable { channel?.let { guide.showDetails(it, current, channelPlaylist) } },
                    maxLines = 1
                )
                GuideText(
                    "${guideTime(current.startEpoch)} – ${guideTime(current.endEpoch)}",
                    10,
                    GuideMuted,
                    maxLines = 1
                )
            } else {
                GuideText("Programme information unavailable", 11, GuideMuted, maxLines = 1)
            }
            if (next != null) {
                GuideText(
                    "NEXT  ${guideTime(next.startEpoch)} · ${next.name}",
                    11,
                    GuideMuted,
                    modifier = Modifier.clickable { channel?.let { guide.showDetails(it, next, channelPlaylist) } },
                    maxLines = 1
                )
            }
        }
        FocusAction("Full screen", selected = true) { lfx.openFullscreen() }
    }
}

// Sports guide screen: a header row, then the fixtures; landscape adds a filter column beside them.
@Composable
fun PhoneSports(lfx: PhoneLfx) {
    val data = lfx.mobileGuide
    val now = data.now
    // The orientation decides whether filters sit in a side column (landscape) or as chips above
    // the fixtures (portrait).
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The first three entries are time windows rather than sports; the channel filter below relies
    // on that order.
    val sportsFilters = listOf(
        "All Sports",
        "Live Now",
        "Next Hour",
        "Football",
        "Tennis",
        "NBA",
        "NFL",
        "Cricket",
        "Motorsport"
    )
    // Rescans sports whenever the profile or the channel list changes.
    LaunchedEffect(lfx.profile?.id, lfx.channels) {
        data.scanSports()
    }
    // now is part of the key, so "Live Now" and "Next Hour" results are worked out again as time
    // moves.
    val filteredEvents = remember(data.events, data.sportsFilter, lfx.query, now) {
        data.events.filter { event ->
            SportsWindowFilter.matches(
                event.sport,
                event.league,
                event.startEpoch,
                event.endEpoch,
                now,
                data.sportsFilter
            ) &&
                event.title.contains(lfx.query, ignoreCase = true)
        }
    }
    val filteredChannels = remember(data.sportsChannels, data.sportsFilter, lfx.query) {
        data.sportsChannels.filter { listing ->
            (
                data.sportsFilter in sportsFilters.subList(0, 3) ||
                    SportsIndex.matchesFilter(listing.sport, listing.league, data.sportsFilter)
                ) && listing.channel.title.contains(lfx.query, ignoreCase = true)
        }
    }
    // True when a preview should be shown; the condition is the same one PhoneGuidePreview checks.
    val isPremium = lfx.policy.premium && lfx.playingChannel != null && lfx.watchItem == null
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = if (isLandscape) 12.dp else 18.dp)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            GuideText(
                "Sports Guide",
                if (isLandscape) 20 else 25,
                bold = true,
                modifier = Modifier.weight(1f)
            )
            if (isLandscape) {
                FocusAction("Live TV") { lfx.navigate("live") }
            }
            Box(
                Modifier.widthIn(max = if (isLandscape) 160.dp else 190.dp)
            ) {
                GuideChip(lfx.profile?.name ?: "Playlists") {
                    lfx.choosePlaylist = true
                }
            }
        }
        // Portrait puts filters and preview inside the fixtures list; landscape gives them their
        // own column beside it.
        if (!isLandscape) {
            PhoneSportsFixtures(
                isLandscape,
                data,
                isPremium,
                lfx,
                filteredEvents,
                filteredChannels,
                sportsFilters,
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
        } else {
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .semantics { contentDescription = "Landscape Sports Guide" },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                LazyColumn(
                    Modifier
                        .width(LocalConfiguration.current.screenWidthDp.times(0.23f).coerceIn(160f, 220f).dp)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    addSportsItems(isPremium, sportsFilters, lfx, data, this)
                }
                PhoneSportsFixtures(
                    isLandscape,
                    data,
                    isPremium,
                    lfx,
                    filteredEvents,
                    filteredChannels,
                    sportsFilters,
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}


// Sports fixtures section of the phone guide: the filter chips, the preview,
// the loading and empty notices, and the event and channel lists.
@Composable
private fun PhoneSportsFixtures(
    hideGuide: Boolean,
    data: PhoneGuideData,
    showPreview: Boolean,
    lfx: PhoneLfx,
    events: List<SportsHubEvent>,
    channels: List<SportsChannelListing>,
    sports: List<String>,
    modifier: Modifier
) {
    LazyColumn(
        modifier.semantics { contentDescription = "Sports fixtures and channels" },
        contentPadding = PaddingValues(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // In landscape, hideGuide is true, because addSportsItems already draws the chips and
        // preview in the side column.
        if (!hideGuide) {
            item { GuideTitle("MATCH FILTERS") }
            item {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    sports.forEach { sport ->
                        val selected = sport == data.sportsFilter
                        // Selecting a chip writes sportsFilter on the data object, which changes
                        // the keys of both remembered filters in PhoneSports.
                        GuideChip(sport, selected, { data.sportsFilter = sport })
                    }
                }
            }
            if (showPreview) item { PhoneGuidePreview(lfx) }
        }
        if (lfx.profiles.isEmpty()) item { GuideTitle("MATCH LISTINGS") }
        // While loading, the empty notice says so; otherwise it points to the channel list below.
        if (events.isEmpty()) item {
            GuideText(
                if (data.loading) "Loading sports programmes from your provider…" else "No current match listings for this filter. Available sports channels are shown below.",
                14,
                GuideMuted,
                maxLines = 4
            )
        }
        // Keys join title and start time, so two events with the same title and start would clash;
        // Compose requires unique keys.
        items(
            events.size,
            key = { events[it].title + events[it].startEpoch }
        ) { index -> PhoneSportsEventItem(events, hideGuide, lfx)(this, index) }
        item { GuideTitle("AVAILABLE CHANNELS") }
        items(
            channels.size,
            key = { channels[it].channel.id }
        ) { index -> PhoneSportsChannelItem(channels, lfx)(this, index) }
    }
}


// Adds the sports preview block to the lazy column when the flag is set, then the sports rows.
private fun addSportsItems(
        showPreview: Boolean,
        sports: List<String>,
        lfx: PhoneLfx,
        data: PhoneGuideData,
        listScope: LazyListScope
) {
    // Preview first, then one item per sport filter, all added to the caller's lazy list scope.
    if (showPreview) {
        listScope.item {
            Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
            ) {
                // Live preview of the current player.
                AndroidView(
                        factory = { ctx -> PlayerView(ctx).apply { player = lfx.player; useController = false; setKeepScreenOn(true) } },
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black).semantics { contentDescription = "Sports channel preview" },
                        onRelease = { it.player = null },
                        update = { it.player = lfx.player }
                )
                GuideText(lfx.playingTitle, 12, GuideAccent, true)
                FocusAction("Full screen", Modifier, true) { lfx.openFullscreen() }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
    // PhoneSportsChipItem returns a function called with the item scope and index to draw each
    // filter.
    listScope.items(sports.size) { index ->
        PhoneSportsChipItem(sports, data)(this, index)
    }
}
