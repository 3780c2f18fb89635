/*
 * The TV app's Movies, Series and Sports pieces laid over the browser: the library (VodBrowser),
 * its player, details, continue watching, search, sort and the sports guide.
 */
package com.melnorel.tv

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LfxVodSourceSelector {
    /**
     * The playlist that supplies a VOD section: the active one, then the remembered one, then the
     * others in order; the first whose titles are not all hidden. A known cached answer is used
     * before the network; a null answer (unknown or timed out) skips the playlist.
     */
    suspend fun choose(
        sources: List<SavedPlaylist>,
        currentId: String,
        rememberedId: String?,
        timed: suspend (SavedPlaylist) -> Boolean?,
        cached: (SavedPlaylist) -> Boolean?,
    ): SavedPlaylist? {
        // Candidates are ordered current first, then remembered, then all sources, and distinctBy
        // keeps each playlist's first place. For example, sources A, B, C with current B and
        // remembered C give B, C, A.
        val ordered = (sources.filter { it.id == currentId } + sources.filter { it.id == rememberedId } + sources).distinctBy { it.id }
        // A non-null cached answer is used as it is, so a cached false skips a playlist without a
        // network check. timed runs only when the cache has no answer, and the search stops at the
        // first true.
        return ordered.firstOrNull { (cached(it) ?: timed(it)) == true }
    }
}

/**
 * One VOD cache per activity, created on the first read of vodCache below and reused after that.
 */
private val vodCaches = WeakHashMap<NativeTvNavigationActivity, LfxVodCache>()

internal val NativeTvNavigationActivity.vodCache: LfxVodCache get() = vodCaches.getOrPut(this) { LfxVodCache(this) }

/**
 * Section 1 means movies; every other value reads as series, so section 2 gives "series".
 */
internal val NativeTvNavigationActivity.vodKind: String get() = if (section == 1) "movie" else "series"

/** Opens Movies or Series on the playlist that supplies it. */
internal fun NativeTvNavigationActivity.openVodSection(target: Int) {
    val current = activePlaylist ?: return
    // section is set before the launch arguments read vodKind, so vodKind already matches target.
    section = target
    vodFullLoadPending = true
    // Each call takes a new serial number and passes it to chooseVodPlaylist along with the
    // request.
    val request = ++vodRequestSerial
    lifecycleScope.launch { chooseVodPlaylist(access.available(profiles), current, vodKind, target, request, if (target == 1) "movie" else "series") }
}

/** The library of one category: search box, poster grid, series seasons and episodes. */
internal fun NativeTvNavigationActivity.showVodBrowser(groupId: String) {
    val profile = activePlaylist ?: return
    val kind = vodKind
    val hidden = categoryPreferences.hidden(profile.id, kind)
    // Holds the episode VodBrowser last reported, so the play callback can pass it to playVod. It
    // is cleared after each play so a later play does not carry it over.
    var episode: VodWatchItem? = null
    showOverlay(compose {
        // Back closes the browser and returns focus to the category list.
        VodBrowser(profile.credentials, if (kind == "movie") "movies" else "series", profile.id, groupId, vodCache, hidden, FocusRequester(), true, { closeOverlay(); focusCategory() }, { episode = it }) { playVod(profile, it, episode); episode = null }
    })
}

/** Plays over the library; Back returns to it. Movies found in the library and episodes keep their progress. */
internal fun NativeTvNavigationActivity.playVod(profile: SavedPlaylist, media: VodPlayback, item: VodWatchItem? = null) {
    val client = XtreamClient(profile.credentials)
    // Progress is kept for the given item. Failing that, it is kept for a movie whose stream URL
    // equals media.url, found only when the library already holds this playlist's movies.
    // Otherwise watched is null and nothing is recorded.
    val watched = item ?: vodLibrary.peekTitles(profile, "movie")?.firstOrNull { client.vodStreamUrl(it) == media.url }?.let { VodWatchItem(profile.id, it) }
    // The overlay's top view is taken before the player is added, so closing the player can give
    // focus back to it.
    val below = detailsOverlay.getChildAt(detailsOverlay.childCount - 1)
    // lateinit because the player's close callback removes the player view itself.
    lateinit var player: View
    player = compose {
        VodPlayerScreen(media, { detailsOverlay.removeView(player); below?.requestFocus() }) { position, duration -> watched?.let { watchStore.record(it, position, duration) } }
    }
    detailsOverlay.addView(player, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    // The overlay is made visible in case nothing else was showing in it.
    detailsOverlay.visibility = View.VISIBLE
    player.requestFocus()
}

/** A focusable text button whose background shows focus. */
private fun NativeTvNavigationActivity.focusButton(label: String, verticalPadding: Int) = text(label, 15, true).apply {
    isFocusable = true; isFocusableInTouchMode = true; setPadding(dp(16), dp(verticalPadding), dp(16), dp(verticalPadding))
    // The background is rebuilt on every focus change, so its look always follows the current
    // focus.
    background = focusShape(false); setOnFocusChangeListener { v, f -> v.background = focusShape(f) }
}

/** A title's details from the provider (vodInfo), with Play and, when saved, Resume. */
internal fun NativeTvNavigationActivity.showVodDetails(title: VodTitle) {
    val profile = activePlaylist ?: return
    val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(40), dp(30), dp(40), dp(30)); setBackgroundColor(surface) }
    panel.addView(text(title.name, 24, true))
    val info = text("Loading details…", 14, false).apply { setTextColor(muted) }
    panel.addView(info)
    fun button(label: String, click: () -> Unit) = focusButton(label, 10).apply {
        setOnClickListener { click() }
        panel.addView(this)
    }
    val saved = watchStore.latest(profile.id, title)
    // A series gets only an Episodes button, which opens the library of the title's category. A
    // movie gets Play, and Resume when there is saved progress.
    if (title.kind == "series") button("☰  Episodes") { showVodBrowser(title.categoryId) }
    else {
        val media = VodPlayback(title.name, XtreamClient(profile.credentials).vodStreamUrl(title), title.extension)
        button("▶  Play") { playVod(profile, media, VodWatchItem(profile.id, title)) }
        // Resume appears only for progress that is saved, not completed, and past position 0.
        if (saved != null && !saved.completed && saved.positionMs > 0) button("▶  Resume ${watchTime(saved.positionMs)}") {
            // Resume reuses the continue-watching player with a one-entry list. The new IntRef
            // holds 0, which selects that entry, and false keeps the saved position.
            showContinueWatchingPlaySelected(listOf(saved), Ref.IntRef(), this, false)
        }
    }
    // The panel is shown before the details load and reads "Loading details…" until they arrive.
    showOverlay(panel)
    lifecycleScope.launch {
        info.text = try {
            val meta = vodInfo(profile, title)
            // Blank parts are dropped from the middle line, so genre "Drama" with an empty
            // duration and year gives just "Drama".
            listOf(meta.description, listOf(meta.genre, meta.duration, meta.year).filter { it.isNotBlank() }.joinToString("  ·  "), "Rating ${meta.rating}", "Cast: ${meta.cast}", "Director: ${meta.director}").joinToString("\n")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure, providerError's text replaces the loading line.
            providerError(e)
        }
    }
}

/** The continue-watching rail: unfinished titles of every playlist, newest first. */
internal fun NativeTvNavigationActivity.showContinueWatching() {
    val byId = profiles.associateBy { it.id }
    // Only entries whose playlist still exists and whose kind matches the current section are
    // listed.
    val entries = watchStore.unfinished().filter { it.item.playlistId in byId && it.item.title.kind == vodKind }
    val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(30), dp(24), dp(30), dp(24)); setBackgroundColor(LfxTheme.background.toArgb()) }
    fun button(label: String) = focusButton(label, 8)
    val back = button("‹  Back").apply { setOnClickListener { closeOverlay() } }
    page.addView(back)
    page.addView(text("Continue watching", 22, true))
    val status = text(if (entries.isEmpty()) "Nothing to continue yet." else "", 13, false).apply { setTextColor(muted) }
    // The selected index is shared by reference with the adapter and the three buttons, which read
    // it when clicked.
    val selected = Ref.IntRef()
    val actions = listOf(button("▶  Resume"), button("↺  Start over"), button("✕  Remove"))
    actions[0].setOnClickListener { showContinueWatchingPlaySelected(entries, selected, this, false) }
    actions[1].setOnClickListener { showContinueWatchingPlaySelected(entries, selected, this, true) }
    // Remove hides the selected entry when the index is valid, then rebuilds the whole page from
    // the store.
    actions[2].setOnClickListener { entries.getOrNull(selected.element)?.let { watchStore.hide(it.item) }; showContinueWatching() }
    val rail = RecyclerView(this).apply {
        layoutManager = LinearLayoutManager(this@showContinueWatching, LinearLayoutManager.HORIZONTAL, false)
        adapter = ContinueWatchingAdapter(entries, this@showContinueWatching, byId, selected, status, actions, back)
    }
    page.addView(rail, LinearLayout.LayoutParams(MATCH_PARENT, dp(260)))
    page.addView(status)
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    actions.forEach { row.addView(it) }
    page.addView(row)
    showOverlay(page)
    // The first card is focused in a post, after the rail has laid out the children that can take
    // focus.
    if (entries.isNotEmpty()) rail.post { rail.getChildAt(0)?.requestFocus() }
}

/** Plays the rail's selected entry at its saved position (or from the start), saving progress. */
internal fun showContinueWatchingPlaySelected(entries: List<VodWatchProgress>, selectedIndex: Ref.IntRef, activity: NativeTvNavigationActivity, startOver: Boolean) {
    // Nothing plays when the index is out of range or the entry's playlist has been removed.
    val entry = entries.getOrNull(selectedIndex.element) ?: return
    val profile = activity.profiles.firstOrNull { it.id == entry.item.playlistId } ?: return
    val client = XtreamClient(profile.credentials)
    val episode = entry.item.episode
    // An episode uses its own stream URL and extension; a movie uses its title's.
    val url = if (episode != null) client.episodeStreamUrl(episode) else client.vodStreamUrl(entry.item.title)
    val player = createLivePlayer(activity, url, episode?.extension ?: entry.item.title.extension)
    val handler = Handler(Looper.getMainLooper())
    val page = FrameLayout(activity)
    // The player's built-in controls are turned off.
    val view = PlayerView(activity).apply { this.player = player; useController = false }
    val status = activity.text("", 16, true)
    page.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    page.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    // Playback starts at 0 for Start over or an up-next entry, and at the saved position
    // otherwise. For example, positionMs 90000 with neither flag resumes at 90000.
    val session = LfxVodResumeSession(player, handler, if (startOver || entry.upNext) 0L else entry.positionMs, { status.text = it.orEmpty() }, { status.append("  ·  Back to return") })
    // Progress is written only while the session reports that it can be saved.
    fun saveProgress() { if (session.canSaveProgress) activity.watchStore.record(entry.item, player.currentPosition, player.duration) }
    val save = object : Runnable {
        override fun run() {
            saveProgress()
            // The runnable reposts itself, so progress is saved every 5000 ms while the page is
            // attached.
            handler.postDelayed(this, 5_000L)
        }
    }
    handler.postDelayed(save, 5_000L)
    page.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        // Leaving the page stops the timer and saves once more before the session is disposed and
        // the player released, so the final save still reads a live player.
        override fun onViewDetachedFromWindow(v: View) {
            handler.removeCallbacks(save)
            saveProgress()
            session.dispose()
            PlaybackRegistry.unregister(player)
            player.release()
        }
    })
    // The player is registered as the exclusive VOD player before the page is shown.
    PlaybackRegistry.startExclusiveVod(player)
    activity.showOverlay(page)
}

/** Library search over every title of the section (LfxVodLibrary.search). */
internal fun NativeTvNavigationActivity.showVodSearch() {
    val profile = activePlaylist ?: return
    val kind = vodKind
    lateinit var view: LfxVodSearchView
    // lateinit so the close callback can dispose the view it belongs to. Picking a result opens
    // that title's details.
    view = LfxVodSearchView(this, profile, kind, lifecycleScope, { vodLibrary.search(profile, kind, it) }, { isTitleWatched(profile.id, it) }, ::bindArtwork, ::providerError, { detailsOverlay.visibility == View.VISIBLE }, { view.dispose(); closeOverlay() }) { showVodDetails(it) }
    showOverlay(view)
}

/** The movie grid's order, saved with the other TV choices. */
internal fun NativeTvNavigationActivity.showMovieSort() {
    showOverlay(LfxMovieSortMenu(this, movieSort(), { choice ->
        uiPrefs.edit().putString("movie_sort", choice.name).apply()
        closeOverlay()
        loadVodSection()
    }, { closeOverlay() }))
}

/**
 * With nothing saved, MovieSort.saved receives null.
 */
internal fun NativeTvNavigationActivity.movieSort(): MovieSort = MovieSort.saved(uiPrefs.getString("movie_sort", null))

/** The sports guide over the active playlist's channels and fixtures. */
internal fun NativeTvNavigationActivity.showSportsGuide() {
    val profile = activePlaylist ?: return
    // The guide needs the playlist's cached snapshot and opens nothing without one.
    val snapshot = cache.peek(profile.id) ?: return
    val state = SportsGuideUiState()
    state.sportsChannels = SportsIndex.sportsChannels(snapshot.channels, snapshot.categories)
    // Listings are drawn from the snapshot's guide together with the guide loaded since, capped at
    // the first 400.
    state.loadResult = SportsLoadResult(SportsIndex.listings(snapshot.channels, snapshot.categories, snapshot.epg + epgLoaded).take(400))
    showOverlay(compose { SportsGuide(state, { channel -> playChannel(channel, profile, channelData) }) { closeOverlay() } })
}

/** Fills the sports fixtures from each sports channel's guide in the background. */
internal fun NativeTvNavigationActivity.startSportsScan() {
    val profile = activePlaylist ?: return
    val snapshot = cache.peek(profile.id) ?: return
    // A scan stamped within the last 10 minutes skips this one. 10 × 60 000 = 600 000 ms, so a
    // stamp at T blocks calls until T + 600 000.
    if (sportsCachePrefs.getLong("scanned_at_${profile.id}", 0L) > System.currentTimeMillis() - 10 * 60_000L) return
    lifecycleScope.launch {
        try {
            // The scan body runs on the main dispatcher.
            withContext(Dispatchers.Main) { scanSportsEpgBody(this, profile, snapshot) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown; any other failure ends the scan without a message.
            throw e
        } catch (_: Exception) {
        }
    }
}
