/*
 * Builds the TV video-on-demand screens in Compose: a catalog browser for movies or series with a
 * series detail pane, and a full-screen ExoPlayer screen driven by the remote. VodBrowser shows
 * any cached catalog first, then fetches through the Xtream client when the cache is missing,
 * stale or a retry is asked for, and saves fresh lists back to the cache. Poster cells get onPlay
 * and the shared selection state, and episode rows report through onEpisode and onPlay.
 * VodPlayerScreen owns one ExoPlayer per media URL, polls its position into UI state and handles
 * D-pad keys itself until the controls overlay takes focus. The MutableState helpers, playerEffect
 * and the player-taking togglePause, seek and changeSpeed work on shared state holders, with
 * VodTransportPolicy supplying speed steps, labels, progress fractions, time text and seek
 * targets.
 */
package com.melnorel.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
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
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Fixed text colours; the three below are getters, so they read LfxTheme again on every access.
 */
private val White = Color(0xFFF3F8FC)
private val Muted = Color(0xFFB0C0D2)

private val night: Color get() = LfxTheme.background
private val panel: Color get() = LfxTheme.surface
private val highlight: Color get() = LfxTheme.accent

/**
 * Square-cornered TV button whose border follows its own focus: 2 dp in the accent colour when
 * focused, a faint 1 dp line otherwise. Primary buttons keep the accent fill whether focused or
 * not. Focused scale stays at 1, so focus never enlarges the button, while a press shrinks it to
 * 97%.
 */
@Composable
internal fun TvFocusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    // Set by onFocusChanged below and read only for the border; the fill and text colours on focus
    // come from ButtonDefaults.colors.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) highlight else White.copy(alpha = 0.18f),
                shape = RoundedCornerShape(0.dp),
            ),
        colors = ButtonDefaults.colors(
            containerColor = if (primary) highlight else panel,
            contentColor = if (primary) Color.Black else White,
            focusedContainerColor = if (primary) highlight else highlight.copy(alpha = 0.90f),
            focusedContentColor = Color.Black,
        ),
        scale = ButtonDefaults.scale(
            scale = 1f,
            focusedScale = 1f,
            pressedScale = 0.97f,
        ),
        shape = ButtonDefaults.shape(RoundedCornerShape(0.dp)),
    ) {
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Catalog screen for one section and category: a searchable poster grid, or a detail pane with
 * seasons and episodes once a title is selected. A section of "movies" selects movie mode, and any
 * other value is treated as series. groupId "all" sends no category filter. firstPosterFocus takes
 * focus when focusPosters is true and the grid has titles.
 */
@Composable
fun VodBrowser(
    credentials: XtreamCredentials,
    section: String,
    playlistId: String,
    groupId: String,
    vodCache: LfxVodCache,
    excludedCategoryIds: Set<String> = emptySet(),
    firstPosterFocus: FocusRequester,
    focusPosters: Boolean,
    onGridLeft: () -> Unit,
    onEpisode: (VodWatchItem) -> Unit = {},
    onPlay: (VodPlayback) -> Unit,
) {
    // One client per credentials value; new credentials also restart both loading effects, which
    // key on credentials too.
    val client = remember(credentials) { XtreamClient(credentials) }
    val isMovies = section == "movies"
    // Seeded synchronously from vodCache.peek, so a cached category appears on first composition
    // with no loading flash; the keys reset it when playlist, section or category changes.
    var catalog by remember(playlistId, section, groupId) {
        mutableStateOf(vodCache.peek(playlistId, section, groupId)?.titles.orEmpty())
    }
    // Starts true only when peek finds nothing, so the loading text shows just for uncached
    // categories.
    var isLoading by remember(playlistId, section, groupId) {
        mutableStateOf(vodCache.peek(playlistId, section, groupId) == null)
    }
    var message by remember(playlistId, section, groupId) { mutableStateOf("") }
    // Kept as a named holder, not just a delegate, because the MutableState itself is passed into
    // PosterItemContent.
    val selectedState = remember(credentials, section) { mutableStateOf<VodTitle?>(null) }
    var selected by selectedState
    // These reset with credentials or section but not with category; the episode effect clears
    // episodes and season itself when the selection changes.
    var episodes by remember(credentials, section) { mutableStateOf<List<VodEpisode>>(emptyList()) }
    var episodesLoading by remember(credentials, section) { mutableStateOf(false) }
    var query by remember(credentials, section) { mutableStateOf("") }
    var season by remember(credentials, section) { mutableStateOf<Int?>(null) }
    // Bumped by Refresh and Retry. Any nonzero value forces a network fetch and skips the "all"
    // fallback. It is not reset on a category change, so after one refresh in this section every
    // later category also skips the fallback and the 12-hour shortcut.
    var retry by remember(credentials, section) { mutableStateOf(0) }

    // Runs on entry and on each key change, including every retry: read the cache or the filtered
    // "all" list, show it, return early if it is fresh, otherwise fetch, replace and save. A newer
    // run cancels the old one, and rethrowing CancellationException keeps a cancelled fetch from
    // being reported as an error.
    LaunchedEffect(playlistId, credentials, section, groupId, retry) {
        // Without a cached list for this category, fall back to the cached "all" list filtered by category
        val cached = vodCache.load(playlistId, section, groupId)
            ?: if (groupId != "all" && retry == 0) {
                // The filtered snapshot keeps the "all" list's loadedAt, so that age decides
                // freshness: saved 2 hours ago, the filtered list is shown with no fetch; saved 13
                // hours ago, it is shown and then refetched.
                vodCache.load(playlistId, section, "all")?.let { all ->
                    VodListSnapshot(
                        all.titles.filter { it.categoryId == groupId },
                        all.loadedAt,
                    )
                }
            } else {
                null
            }
        message = ""
        // Clearing the selection returns the UI to the grid whenever playlist, category or the
        // retry counter changes.
        selected = null
        // The limit is 12 h, or 43,200,000 ms. With a cached list isLoading drops at once, so a
        // background refetch never replaces the grid with the loading text.
        if (cached != null) {
            catalog = cached.titles
            isLoading = false
            // Cached lists younger than 12 hours are only refetched on an explicit retry
            if (retry == 0 && System.currentTimeMillis() - cached.loadedAt < 12L * 60L * 60L * 1000L) return@LaunchedEffect
        } else {
            // Nothing cached: empty the grid and show the loading text until the fetch ends.
            catalog = emptyList()
            isLoading = true
        }
        try {
            // "all" is passed to the client as null, so the request carries no category rather
            // than the literal "all".
            val fresh = if (isMovies) client.movies(groupId.takeIf { it != "all" }) else client.series(groupId.takeIf { it != "all" })
            catalog = fresh
            // Saved under the requested groupId, so later visits to this category find their own
            // list instead of the filtered "all" fallback.
            vodCache.save(playlistId, section, groupId, fresh)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed refetch over a cached list stays silent and leaves the cached titles on
            // screen; only a failure with nothing cached shows the error and Retry button.
            if (cached == null) message = error.message ?: "Unable to load this category"
        } finally {
            // Runs after success and failure alike, so the loading text ends in both cases.
            isLoading = false
        }
    }

    // Keyed on the selected title's id. Each run first clears the old episodes and season, so
    // neither a new selection nor a return to the grid shows stale episodes.
    LaunchedEffect(credentials, selected?.id, section) {
        episodes = emptyList()
        season = null
        val title = selected ?: return@LaunchedEffect
        // A selected movie makes no request, and episodes stays empty.
        if (isMovies) return@LaunchedEffect
        episodesLoading = true
        try {
            episodes = client.episodes(title.id)
            // Defaults to the first returned episode's season, which is also the first button in
            // the season row.
            season = episodes.firstOrNull()?.season
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The episode error shares message with the catalog; every way out of the detail pane
            // clears it, so it does not reappear as a grid error.
            message = error.message ?: "Unable to load episodes"
        } finally {
            episodesLoading = false
        }
    }

    // Enabled only while a title is selected, so Back on the grid goes to whichever handler sits
    // above this screen.
    BackHandler(enabled = selected != null) {
        selected = null
        message = ""
    }

    // Local val so the smart cast to a non-null VodTitle holds inside the layout lambdas, which a
    // delegated var does not allow.
    val active = selected

    if (active != null) {
        // onPreviewKeyEvent on the outer row sees keys before its children, so a left press
        // anywhere in the pane, even inside the season row, closes the detail instead of moving
        // focus.
        Row(
            Modifier
                .fillMaxSize()
                .background(night)
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                        selected = null
                        message = ""
                        true
                    } else {
                        false
                    }
                }
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AsyncImage(
                active.poster,
                null,
                Modifier.width(190.dp).fillMaxHeight(0.76f).background(panel, RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Fit,
            )
            Column(
                Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Same effect as Back and a left press, reachable as a focusable button.
                TvFocusButton("← Back to ${if (isMovies) "Movies" else "Series"}", onClick = {
                    selected = null
                    message = ""
                })
                Text(active.name, color = White, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                active.year.takeIf(String::isNotBlank)?.let { Text(it, color = Muted, fontSize = 14.sp) }
                // Shows the loading text first, then the error or empty text, then the season and
                // episode lists.
                if (episodesLoading) {
                    Text("Loading seasons and episodes…", color = Muted)
                } else if (episodes.isEmpty()) {
                    Text(message.ifBlank { "No episodes available for this series." }, color = Muted)
                } else {
                    // Seasons in order of first appearance: episodes in seasons 2, 2, 1, 3 give
                    // buttons 2, 1, 3.
                    val seasons = episodes.map { it.season }.distinct()
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(seasons.size) { i ->
                            val seasonItem = seasons[i]
                            // Per-button focus flag. The border marks both the focused season and
                            // the chosen one, so the choice stays visible after focus moves to the
                            // episodes.
                            var seasonFocused by remember { mutableStateOf(false) }
                            // A click sets season, which refilters the episode list below; the
                            // chosen season keeps the accent fill even while focused.
                            Button(
                                { season = seasonItem },
                                Modifier
                                    .onFocusChanged { seasonFocused = it.isFocused }
                                    .focusable()
                                    .border(
                                        if (seasonFocused || season == seasonItem) 2.dp else 1.dp,
                                        if (seasonFocused || season == seasonItem) highlight else White.copy(alpha = 0.18f),
                                        RoundedCornerShape(4.dp),
                                    ),
                                colors = ButtonDefaults.colors(
                                    containerColor = if (season == seasonItem) highlight else panel,
                                    contentColor = if (season == seasonItem) Color.Black else White,
                                    focusedContainerColor = if (season == seasonItem) highlight else panel,
                                    focusedContentColor = if (season == seasonItem) Color.Black else White,
                                ),
                                scale = ButtonDefaults.scale(scale = 1f, focusedScale = 1f, pressedScale = 0.97f),
                            ) { Text("Season $seasonItem", maxLines = 1) }
                        }
                    }
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Recomputed on each recomposition, so a season change swaps the list at
                        // once; a null season matches no episode.
                        val visibleEpisodes = episodes.filter { it.season == season }
                        // Each row comes from EpisodeItemContent, invoked with this scope and the
                        // index. Its play callback first reports a VodWatchItem built from
                        // playlistId, the selected title and the episode at that index, then
                        // forwards the playback to onPlay.
                        items(visibleEpisodes.size) { i -> EpisodeItemContent(visibleEpisodes, { onEpisode(VodWatchItem(playlistId, active, visibleEpisodes[i])); onPlay(it) }, client)(this, i) }
                    }
                }
            }
        }
    } else {
        // Grid mode: a header with Refresh, the search box, then the loading, error or poster
        // content.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                Text(if (isMovies) "Browse Movies" else "Browse Series", color = White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Forces a network fetch even when the cached list is fresh.
                TvFocusButton("↻ Refresh", onClick = {
                    retry++
                })
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(panel, RoundedCornerShape(4.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Placeholder drawn under the field only while the query is empty, since
                // BasicTextField has no hint of its own.
                if (query.isEmpty()) Text("Search ${if (isMovies) "movies" else "series"}…", color = Muted, fontSize = 13.sp)
                BasicTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = White, fontSize = 14.sp),
                    singleLine = true,
                )
            }
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The catalog effect fills message only when a fetch fails with nothing cached,
                // and that makes the Retry branch show.
                if (isLoading) {
                    Text("Loading titles from your playlist…", color = Muted)
                } else if (message.isNotBlank()) {
                    Text(message, color = Color(0xFFFFC1B8))
                    Spacer(Modifier.height(12.dp))
                    TvFocusButton("Retry", onClick = {
                        retry++
                    })
                } else {
                    // Excluded categories stay hidden even when they match the search. The match
                    // is a case-insensitive substring, and a blank query keeps every remaining
                    // title.
                    val visible = catalog.filter {
                        it.categoryId !in excludedCategoryIds &&
                            (query.isBlank() || it.name.contains(query, true))
                    }
                    // Counts the filtered titles, not the whole catalog.
                    Text("${visible.size} ${if (isMovies) "movies" else "series"}", color = Muted, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    if (visible.isEmpty()) Text("No titles found in this category.", color = Muted)
                    else {
                        // Keyed on visible.isNotEmpty() rather than the list, so typing in the
                        // search box does not pull focus back to the first poster while results
                        // remain. It also runs each time the grid returns from the detail pane,
                        // since this branch enters composition again.
                        LaunchedEffect(focusPosters, playlistId, groupId, visible.isNotEmpty(), selected) {
                            if (!focusPosters || selected != null || visible.isEmpty()) return@LaunchedEffect
                            // Waits one frame so the first cell is composed and its requester
                            // attached. runCatching absorbs the exception requestFocus throws when
                            // the requester is not attached to any node.
                            withFrameNanos { }
                            runCatching { firstPosterFocus.requestFocus() }
                        }
                        BoxWithConstraints(Modifier.fillMaxSize()) {
                        // One column per 142 dp, truncated and clamped to 2..8: 960 dp gives 6.76,
                        // so 6 columns; 250 dp gives 1, raised to 2; 1300 dp gives 9, capped at 8.
                        val columns = ((maxWidth.value / 142f).toInt()).coerceIn(2, 8)
                        LazyVerticalGrid(
                            GridCells.Fixed(columns),
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            // Cells are keyed by title id, so ids must be unique within visible,
                            // because Compose rejects duplicate keys in lazy layouts. Each cell
                            // gets the whole list, the column count and the callbacks, and is
                            // invoked with the item scope and its index.
                            itemsIndexed(visible, key = { _, it -> it.id }) { i, item ->
                                PosterItemContent(
                                    visible,
                                    firstPosterFocus,
                                    columns,
                                    onGridLeft,
                                    isMovies,
                                    onPlay,
                                    client,
                                    selectedState,
                                )(this, i)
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
 * Focusable poster tile: a 2:3 poster above a title of up to two lines, with a white border and an
 * animated fill while focused. A left press is taken only when onLeftBoundary is non-null;
 * otherwise it goes on to normal focus movement.
 */
@Composable
internal fun VodPosterCard(
    title: VodTitle,
    modifier: Modifier = Modifier,
    onLeftBoundary: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    // Background colour, not a size: it fades between the focus colour and panel over 90 ms
    // whenever focus changes.
    val background by animateColorAsState(
        if (focused.value) Color(0xFF153F71) else panel,
        label = "posterFocus",
        animationSpec = tween(durationMillis = 90),
    )

    Column(
        modifier = modifier
            .onFocusChanged { focused.value = it.isFocused }
            // A left press on a focused card is handed to the boundary callback instead of moving focus.
            .onPreviewKeyEvent {
                if (focused.value && onLeftBoundary != null && it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) {
                    onLeftBoundary()
                    true
                } else {
                    false
                }
            }
            .border(
                width = if (focused.value) 2.dp else 1.dp,
                color = if (focused.value) White else Color(0xFF203C59),
                shape = RoundedCornerShape(4.dp),
            )
            .background(background, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A fixed 2:3 box with Fit scaling, so posters of other shapes are letterboxed on the dark
        // backing instead of being cropped or changing the card height.
        AsyncImage(
            model = title.poster,
            contentDescription = title.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(Color(0xFF0A1523), RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Fit,
        )
        Text(
            title.name,
            color = White,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Full-screen player for one VodPlayback. The player and all per-playback state are rebuilt when
 * media.url changes, and the old player is released. onPosition gets position and duration in
 * milliseconds every 400 ms, with duration 0 while unknown. onBack fires on a clean Back press
 * with the controls hidden, or from the Library and Return buttons.
 */
@UnstableApi
@Composable
fun VodPlayerScreen(media: VodPlayback, onBack: () -> Unit, onPosition: (Long, Long) -> Unit = { _, _ -> }) {
    val context = LocalContext.current
    val surfaceFocus = remember { FocusRequester() }
    val pauseFocus = remember { FocusRequester() }
    var controlsOpen by remember(media.url) { mutableStateOf(false) }
    var ready by remember(media.url) { mutableStateOf(false) }
    var errorText by remember(media.url) { mutableStateOf("") }
    var playing by remember(media.url) { mutableStateOf(true) }
    var positionMs by remember(media.url) { mutableStateOf(0L) }
    var durationMs by remember(media.url) { mutableStateOf(0L) }
    var speed by remember(media.url) { mutableStateOf(1f) }
    // Key whose press is in progress, and whether it has started repeating.
    var heldKey by remember { mutableStateOf<Key?>(null) }
    // Unlike the state above, these two are not keyed by URL; they track only the press in
    // progress and are reset on every key up.
    var keyRepeated by remember { mutableStateOf(false) }
    // Decoder fallback lets ExoPlayer try another decoder when the first one fails to initialise.
    val player = remember(media.url) {
        ExoPlayer.Builder(context, DefaultRenderersFactory(context).setEnableDecoderFallback(true)).build().apply {
            val item = MediaItem.Builder().setUri(media.url)
            // An m3u8 extension forces the HLS MIME type, so the stream is read as HLS even when
            // the URL does not end in .m3u8.
            if (media.extension.equals("m3u8", ignoreCase = true)) {
                item.setMimeType("application/x-mpegURL")
            }
            setMediaItem(item.build())
            // Prepared but not started; the listener starts playback on the first STATE_READY.
            playWhenReady = false
            prepare()
        }
    }

    // Clamped at 0 only, with no upper clamp here. positionMs is set at once so the progress bar
    // moves before the next 400 ms poll.
    fun seek(deltaMs: Long) {
        val target = (player.currentPosition + deltaMs).coerceAtLeast(0L)
        player.seekTo(target)
        positionMs = target
    }

    // Flips playing at once for immediate feedback; onPlayWhenReadyChanged then writes the
    // player's own value.
    fun togglePause() {
        if (playing) player.pause() else player.play()
        playing = !playing
    }

    // VodTransportPolicy picks the next speed, and the state and the player are set from that same
    // value.
    fun changeSpeed() {
        speed = VodTransportPolicy.nextSpeed(speed)
        player.setPlaybackSpeed(speed)
    }

    // Keyed on the player, so a new URL detaches the listener from the old player and releases it
    // before attaching to the new one.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The ready flag limits autoplay to the first READY, so a later READY after
                // rebuffering or a seek leaves a user pause in place.
                if (playbackState == Player.STATE_READY && !ready) {
                    ready = true
                    player.play()
                }
            }

            // Keeps playing in step with every playWhenReady change, including ones not made by
            // togglePause.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                playing = playWhenReady
            }

            // Uses the error code name when there is no message. A non-blank errorText brings up
            // the error panel and hides the paused hint.
            override fun onPlayerError(error: PlaybackException) {
                errorText = error.message ?: error.errorCodeName
            }
        }
        player.addListener(listener)
        // Released here, so this composable owns the player and nothing should use it after
        // dispose.
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Position is polled rather than taken from events; the loop ends when the effect is cancelled
    // on dispose or for a new player. A duration that is unknown (C.TIME_UNSET) or not positive is
    // stored as 0.
    LaunchedEffect(player) {
        while (true) {
            positionMs = player.currentPosition.coerceAtLeast(0L)
            durationMs = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L
            onPosition(positionMs, durationMs)
            delay(400)
        }
    }
    // Runs on each open or close of the controls: opening focuses the Pause tile, and closing
    // returns focus to the key-handling surface, so the D-pad seeks again.
    LaunchedEffect(controlsOpen, media.url) {
        // Wait one frame so the target is laid out before it takes focus.
        withFrameNanos { }
        (if (controlsOpen) pauseFocus else surfaceFocus).requestFocus()
    }
    // While the controls are open the key handler returns false for Back, so this handler hides
    // them.
    BackHandler(controlsOpen) { controlsOpen = false }

    // The root Box takes focus while the controls are hidden and sees remote keys before any child
    // does.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(surfaceFocus)
            .onPreviewKeyEvent { event ->
                val key = event.key
                // A KeyDown for a key already held marks an auto-repeat. Trace: OK down sets
                // heldKey to OK and keyRepeated to false; OK up finds a completed press and opens
                // the controls. Holding OK sends a second down that sets keyRepeated to true, so
                // the up does nothing.
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        keyRepeated = heldKey == key
                        heldKey = key
                        when {
                            // Play/pause works whether or not the controls are open.
                            key == Key.MediaPlayPause -> {
                                togglePause()
                                true
                            }
                            // With the controls open, every other key falls through to normal
                            // focus movement among them.
                            controlsOpen -> false
                            // Seeks act on every KeyDown, repeats included, so holding left steps
                            // back 10 s per repeat; right jumps 30 s.
                            key == Key.DirectionLeft -> {
                                seek(-10_000L)
                                true
                            }
                            key == Key.DirectionRight -> {
                                seek(30_000L)
                                true
                            }
                            // OK, Enter and Back are consumed on the way down; their action waits
                            // for the up, so a long press does not trigger it.
                            key == Key.DirectionCenter || key == Key.Enter || key == Key.Back -> true
                            else -> false
                        }
                    }
                    KeyEventType.KeyUp -> {
                        val completedPress = heldKey == key && !keyRepeated
                        heldKey = null
                        keyRepeated = false
                        when {
                            // The up is ignored while the controls are open, after a repeat, or
                            // when the down was not seen here (heldKey mismatch).
                            controlsOpen || !completedPress -> false
                            key == Key.DirectionCenter || key == Key.Enter -> {
                                controlsOpen = true
                                true
                            }
                            // A clean Back press with the controls hidden leaves the player.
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
        // PlayerView only renders: its controller is off and it is not focusable, so keys stay
        // with the Compose surface. It keeps the last frame on reset and shows the spinner
        // whenever buffering; update rebinds the current player and onRelease detaches it.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = false
                    isFocusable = false
                    setKeepContentOnPlayerReset(true)
                    setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null },
            update = { it.player = player },
        )
        // With the controls hidden, a full-size click target and the paused hint; with them shown,
        // the title bar, the transport panel and the progress bar.
        if (!controlsOpen) {
            // Tapping the video opens the controls.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable { controlsOpen = true },
            )
            // Hidden while an error is shown, since the error panel explains the stop.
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
                    // Seek tiles are disabled for media the player reports as not seekable. The
                    // Pause tile carries pauseFocus, the target the focus effect moves to when the
                    // controls open.
                    VodTransportTile("❮❮", "-10s", { seek(-10_000L) }, enabled = player.isCurrentMediaItemSeekable)
                    VodTransportTile(
                        if (playing) "Ⅱ" else "▶",
                        if (playing) "Pause" else "Play",
                        ::togglePause,
                        Modifier.focusRequester(pauseFocus),
                    )
                    VodTransportTile("❯❯", "+30s", { seek(30_000L) }, enabled = player.isCurrentMediaItemSeekable)
                }
                // Shows the current speed as VodTransportPolicy formats it; each click moves to
                // its next speed.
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
                // A grey track with an accent fill whose width fraction comes from
                // VodTransportPolicy.progress.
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
                            .background(highlight, RoundedCornerShape(4.dp)),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(VodTransportPolicy.formatTime(positionMs), color = White, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text("LEFT/RIGHT Seek  ·  OK Select  ·  BACK Hide", color = Muted, fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    // Shows --:-- while duration is 0, the value the poll loop stores for an
                    // unknown duration.
                    Text(if (durationMs > 0L) VodTransportPolicy.formatTime(durationMs) else "--:--", color = White, fontSize = 12.sp)
                }
            }
        }
        // The error panel takes precedence over the preparing text, which disappears once ready
        // turns true on the first STATE_READY.
        if (errorText.isNotBlank()) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .background(panel, RoundedCornerShape(7.dp))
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

/**
 * These accessors and setters wrap a MutableState, so plain functions can read and write the same
 * holder a composable owns.
 */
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

/**
 * Reads the held-key holder; setLastKey near the end writes it.
 */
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
    // Loading is true only in STATE_BUFFERING; duration is copied once the player reports a
    // positive value.
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            setLoading(loading, playbackState == Player.STATE_BUFFERING)
            if (player.duration > 0L) setDurationMs(durationMs, player.duration)
        }

        // Uses playWhenReady rather than isPlaying, so a buffering stall with playback requested
        // still counts as playing.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            setPlaying(playing, player.playWhenReady)
        }
    }
    player.addListener(listener)
    PlaybackRegistry.startExclusiveVod(player)
    // Syncs playing at once, before any callback fires.
    setPlaying(playing, player.playWhenReady)
    // Only the listener is removed; the player is not released here, so whoever created it must
    // release it.
    return onDispose {
        player.removeListener(listener)
    }
}

/**
 * Takes playWhenReady from the player, not the state, as the truth. After STATE_ENDED, play first
 * seeks to 0, so it restarts from the beginning.
 */
internal fun togglePause(player: ExoPlayer, playing: MutableState<Boolean>) {
    if (player.playWhenReady) player.pause() else {
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
        player.play()
    }
    setPlaying(playing, player.playWhenReady)
}

internal fun seek(player: ExoPlayer, positionMs: MutableState<Long>, deltaMs: Long) {
    // Media that is not seekable leaves the position and the state unchanged.
    if (!player.isCurrentMediaItemSeekable) return
    // VodTransportPolicy turns position, duration and delta into the target, and the state gets
    // the same target so the UI moves before the player reports.
    val target = VodTransportPolicy.seekTarget(
        player.currentPosition,
        player.duration,
        deltaMs
    )
    player.seekTo(target)
    setPositionMs(positionMs, target)
}

/**
 * The speed is read back from the state after the write, so the player gets exactly the stored
 * value.
 */
private fun changeSpeed(player: ExoPlayer, speed: MutableState<Float>) {
    setSpeed(speed, VodTransportPolicy.nextSpeed(speed(speed)))
    player.setPlaybackSpeed(speed(speed))
}

/**
 * Transport tile with a large glyph over a small caption, 94 dp wide. The fill is chosen in this
 * order: disabled, then focused, then highlighted, then panel. When disabled, clickable is off, so
 * clicks do nothing.
 */
@Composable
internal fun VodTransportTile(
    label: String,
    caption: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    enabled: Boolean = true
) {
    var focused by remember { mutableStateOf(false) }
    val background = when {
        !enabled -> Color(0xFF28313B)
        focused -> highlight
        highlighted -> Color(0xFF174F9C)
        else -> panel
    }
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
        Text(caption, color = Muted, fontSize = 11.sp)
    }
}

/**
 * One-line writes into the given holder, so list, query, selection, episode, season, index, status
 * and key state can be set from plain functions.
 */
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

/**
 * Reads the current value of an animated colour State.
 */
private fun focusColor(animated: State<Color>) = animated.value

internal fun setStatusText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setLastKey(state: MutableState<Key?>, value: Key?) {
    state.value = value
}
