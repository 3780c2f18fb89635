package com.melnorel.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException

private val White = Color(0xFFF3F8FC)
private val Muted = Color(0xFFB0C0D2)

private val night: Color get() = LfxTheme.background
private val panel: Color get() = LfxTheme.surface
private val highlight: Color get() = LfxTheme.accent

@Composable
internal fun TvFocusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    // Focus is tracked here so the border can change. focusedScale is 1f, so a focused button does
    // not grow, and focus shows only through the border and colours.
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
    onPlay: (VodPlayback) -> Unit,
) {
    val client = remember(credentials) { XtreamClient(credentials) }
    val isMovies = section == "movies"
    // These states are keyed on playlist, section and group. Switching category starts from the
    // in-memory cache right away, and the loading state is shown only when peek has nothing.
    var catalog by remember(playlistId, section, groupId) {
        mutableStateOf(vodCache.peek(playlistId, section, groupId)?.titles.orEmpty())
    }
    var isLoading by remember(playlistId, section, groupId) {
        mutableStateOf(vodCache.peek(playlistId, section, groupId) == null)
    }
    var message by remember(playlistId, section, groupId) { mutableStateOf("") }
    // Keyed only on credentials and section. Changing category does not clear the query. The
    // effect above clears selected.
    var selected by remember(credentials, section) { mutableStateOf<VodTitle?>(null) }
    var episodes by remember(credentials, section) { mutableStateOf<List<VodEpisode>>(emptyList()) }
    var episodesLoading by remember(credentials, section) { mutableStateOf(false) }
    var query by remember(credentials, section) { mutableStateOf("") }
    var season by remember(credentials, section) { mutableStateOf<Int?>(null) }
    var retry by remember(credentials, section) { mutableStateOf(0) }

    // Re-runs whenever retry changes, so each Refresh or Retry press starts a new load. Falling
    // back to the "all" list happens only when retry is 0, so a retry always goes to the network
    // unless this category has its own cache.
    LaunchedEffect(playlistId, credentials, section, groupId, retry) {
        // Without a cached list for this category, fall back to the cached "all" list filtered by category
        val cached = vodCache.load(playlistId, section, groupId)
            ?: if (groupId != "all" && retry == 0) {
                // The filtered snapshot keeps the "all" list's loadedAt, so the 12-hour check
                // below uses the age of the "all" list.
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
        selected = null
        if (cached != null) {
            catalog = cached.titles
            isLoading = false
            // Cached lists younger than 12 hours are only refetched on an explicit retry
            if (retry == 0 && System.currentTimeMillis() - cached.loadedAt < 12L * 60L * 60L * 1000L) return@LaunchedEffect
        } else {
            catalog = emptyList()
            isLoading = true
        }
        // Reached when nothing is cached, the cache is 12 hours old or older (43,200,000 ms), or
        // retry is above 0.
        try {
            // "all" becomes a null category, which fetches the whole section.
            val fresh = if (isMovies) client.movies(groupId.takeIf { it != "all" }) else client.series(groupId.takeIf { it != "all" })
            catalog = fresh
            vodCache.save(playlistId, section, groupId, fresh)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // If a cached list is already showing, a failed refresh keeps it and shows no message.
            if (cached == null) message = error.message ?: "Unable to load this category"
        } finally {
            // Runs on cancellation too, so the loading text cannot stay on screen.
            isLoading = false
        }
    }

    // Keyed on the id, so picking the same title again does not refetch. Episodes and season are
    // cleared before the early returns, so closing the detail view or picking a movie leaves no
    // stale episodes.
    LaunchedEffect(credentials, selected?.id, section) {
        episodes = emptyList()
        season = null
        val title = selected ?: return@LaunchedEffect
        if (isMovies) return@LaunchedEffect
        episodesLoading = true
        try {
            episodes = client.episodes(title.id)
            // The first episode's season is selected by default. It stays null when the list is
            // empty.
            season = episodes.firstOrNull()?.season
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message = error.message ?: "Unable to load episodes"
        } finally {
            episodesLoading = false
        }
    }

    // Enabled only while a title is open, so otherwise Back goes to the enclosing handlers.
    BackHandler(enabled = selected != null) {
        selected = null
        message = ""
    }

    // A local val allows a smart cast; selected is a delegated var and cannot be smart cast.
    val active = selected

    if (active != null) {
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
                TvFocusButton("← Back to ${if (isMovies) "Movies" else "Series"}", onClick = {
                    selected = null
                })
                Text(active.name, color = White, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                active.year.takeIf(String::isNotBlank)?.let { Text(it, color = Muted, fontSize = 14.sp) }
                if (episodesLoading) {
                    Text("Loading seasons and episodes…", color = Muted)
                } else if (episodes.isEmpty()) {
                    Text(message.ifBlank { "No episodes available for this series." }, color = Muted)
                } else {
                    // distinct keeps the order in which seasons first appear in the episode list.
                    val seasons = episodes.map { it.season }.distinct()
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(seasons.size) { i ->
                            val seasonItem = seasons[i]
                            var seasonFocused by remember { mutableStateOf(false) }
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
                        // While season is null, no episode matches, so the list stays empty.
                        val visibleEpisodes = episodes.filter { it.season == season }
                        items(visibleEpisodes.size) { i -> EpisodeItem(visibleEpisodes, i, onPlay, client) }
                    }
                }
            }
        }
    } else {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                Text(if (isMovies) "Browse Movies" else "Browse Series", color = White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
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
                // The placeholder hides as soon as any character is typed, but a whitespace-only
                // query still counts as blank and filters nothing.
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
                if (isLoading) {
                    Text("Loading titles from your playlist…", color = Muted)
                } else if (message.isNotBlank()) {
                    Text(message, color = Color(0xFFFFC1B8))
                    Spacer(Modifier.height(12.dp))
                    TvFocusButton("Retry", onClick = {
                        retry++
                    })
                } else {
                    // Excluded categories are always hidden. The search is a case-insensitive
                    // substring match, and a blank query shows everything.
                    val visible = catalog.filter {
                        it.categoryId !in excludedCategoryIds &&
                            (query.isBlank() || it.name.contains(query, true))
                    }
                    Text("${visible.size} ${if (isMovies) "movies" else "series"}", color = Muted, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    if (visible.isEmpty()) Text("No titles found in this category.", color = Muted)
                    else {
                        // withFrameNanos waits one frame so the first cell can attach
                        // firstPosterFocus. requestFocus throws if no node holds the requester,
                        // and runCatching absorbs that.
                        LaunchedEffect(focusPosters, playlistId, groupId, visible.isNotEmpty(), selected) {
                            if (!focusPosters || selected != null || visible.isEmpty()) return@LaunchedEffect
                            withFrameNanos { }
                            runCatching { firstPosterFocus.requestFocus() }
                        }
                        BoxWithConstraints(Modifier.fillMaxSize()) {
                        // Each column needs about 142 dp. For example, 960 dp gives 6.76, which
                        // becomes 6 columns. Narrow or wide screens are held to between 2 and 8
                        // columns.
                        val columns = ((maxWidth.value / 142f).toInt()).coerceIn(2, 8)
                        LazyVerticalGrid(
                            GridCells.Fixed(columns),
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            // Title ids are used as lazy keys, so they must be unique within
                            // visible. The grid throws on duplicate keys.
                            itemsIndexed(visible, key = { _, it -> it.id }) { i, item ->
                                VodTitleCell(
                                    visible,
                                    i,
                                    firstPosterFocus,
                                    columns,
                                    onGridLeft,
                                    isMovies,
                                    onPlay,
                                    client,
                                    selected,
                                    { selected = it },
                                )
                            }
                        }
                        }
                    }
                }
            }
        }
    }
}
