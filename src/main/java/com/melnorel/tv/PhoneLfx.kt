/*
 * A single controller owns a main-thread coroutine scope, the stores it reads and writes, one
 * ExoPlayer, and the Compose state the phone UI observes. navigate and back change page and
 * previous, and they send free users to the premium page for gated sections. They also call load,
 * which picks an eligible playlist and launches loadPlaylist into job, cancelling any earlier
 * load. Playback runs through playChannel and playVod, with guarded applying the parental check,
 * and saveProgress records VOD position on every switch, on leaving the player and every five
 * seconds. Sign-in is two calls, sendSignInCode then verifySignInCode, which share signInSecret
 * and pairJob, and close must come last.
 */
package com.melnorel.tv

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PhoneLfx(val activity: LfxPhoneActivity) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or its siblings,
     * and Dispatchers.Main keeps the state writes below on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val vault = PlaylistVault(activity)
    val favorites = LfxFavoritesStore(activity)
    val policy = LfxAccessPolicy(activity)
    val visibility = LfxCategoryPreferences(activity)
    val parent = LfxParent(activity)
    internal val liveCache = LfxPlaylistCache(activity)
    internal val vodCache = LfxVodCache(activity)
    val watch = LfxWatchStore(activity)

    /**
     * Starts from the vault, and movePlaylistToTop and removePlaylist save to the vault before
     * assigning here, so the two stay in step.
     */
    var profiles by mutableStateOf(vault.read())
    var profile by mutableStateOf<SavedPlaylist?>(null)
    /**
     * page is a string key such as "live", "player", "premium", "episodes", "connection" or
     * "account". previous is plain, unobserved state that back and the player use to return.
     */
    var page by mutableStateOf("live")
    var previous = "live"
    var query by mutableStateOf("")
    var group by mutableStateOf("")
    var groups by mutableStateOf<List<TvCategory>>(emptyList())
    var channels by mutableStateOf<List<TvChannel>>(emptyList())
    var titles by mutableStateOf<List<VodTitle>>(emptyList())
    var episodes by mutableStateOf<List<VodEpisode>>(emptyList())
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    /**
     * Both counters are bumped to tell observers that data held outside Compose state has changed;
     * their values carry no other meaning.
     */
    var favVersion by mutableIntStateOf(0)
    var accountVersion by mutableIntStateOf(0)
    var choosePlaylist by mutableStateOf(false)
    var editingPlaylist by mutableStateOf<SavedPlaylist?>(null)
    var playlistSaving by mutableStateOf(false)

    var playingTitle by mutableStateOf("")
    var playingChannel by mutableStateOf<TvChannel?>(null)
    var playingProfile by mutableStateOf<SavedPlaylist?>(null)
    var watchItem: VodWatchItem? = null
    var episodeTitle: VodTitle? = null
    var programmes by mutableStateOf<List<TvProgramme>>(emptyList())
    /**
     * Holds the item and stored position while the user chooses whether to resume; playVod clears
     * it.
     */
    var pendingResume by mutableStateOf<Pair<VodWatchItem, Long>?>(null)
    var resumeAfterBackground = false

    private val libraryPreferences = activity.getSharedPreferences("lfx_phone_library", Context.MODE_PRIVATE)
    /**
     * The setter is private, so every change goes through chooseLibrarySort, which also persists
     * it.
     */
    var movieSort by mutableStateOf(MovieSort.saved(libraryPreferences.getString("movie_sort", null))); private set
    var seriesSort by mutableStateOf(MovieSort.saved(libraryPreferences.getString("series_sort", null))); private set
    /**
     * Every page other than "series" uses the movie sort, including non-library pages.
     */
    val librarySort get() = if (page == "series") seriesSort else movieSort
    fun chooseLibrarySort(sort: MovieSort) {
        val series = page == "series"
        // On "series" this writes series_sort with sort.name, and on any other page it writes
        // movie_sort; apply() writes asynchronously.
        if (series) seriesSort = sort else movieSort = sort
        libraryPreferences.edit().putString(if (series) "series_sort" else "movie_sort", sort.name).apply()
    }

    /**
     * Holds the action deferred by guarded until the parental PIN is entered.
     */
    var pinAction by mutableStateOf<(() -> Unit)?>(null)
    var pinNotice by mutableStateOf("")
    /**
     * Not Compose state; once true, guarded runs every action directly.
     */
    var adultUnlocked = false
    internal var job: Job? = null
    private var pairJob: Job? = null

    var signInEmail by mutableStateOf("")
    var signInCode by mutableStateOf("")
    var signInCodeSent by mutableStateOf(false)
    var signInBusy by mutableStateOf(false)
    private var signInSecret = ""

    /**
     * The lambdas give the account live reads of the current profiles and cached channels instead
     * of snapshots, and the last one bumps both version counters after a sync.
     */
    val account = LfxAccountSync(
        activity,
        scope,
        { profiles },
        { liveCache.peek(it.id)?.channels.orEmpty() },
        favorites,
        {
            favVersion++
            accountVersion++
        },
    )
    val billing = LfxPlayBilling(activity, account) {
        accountVersion++
    }
    /**
     * Seek back and forward both move 15 seconds.
     */
    val player: ExoPlayer = ExoPlayer.Builder(activity)
        .setSeekBackIncrementMs(15_000).setSeekForwardIncrementMs(15_000).build()


    val mobileGuide = PhoneGuideData(this)

    init {
        // Any favourite change bumps favVersion, but sync is scheduled only while signed in.
        favorites.onChanged = {
            favVersion++
            if (account.signedIn) account.schedule()
        }
        // A signed-in account with sync on refreshes in the background at start (lease, devices, favourites).
        account.schedule()
        // Runs with page still "live", so the first load is a live one.
        load()
        // This loop ends only when close cancels the scope.
        scope.launch {
            while (isActive) {
                delay(5_000)
                saveProgress()
            }
        }
    }

    fun navigate(target: String) {
        // Free users stay off the target page; previous records where they were so back can return
        // there, and billing is refreshed for the premium screen.
        if (target in listOf("movie", "series", "favourites", "sports", "more", "playlists") && !policy.premium) {
            previous = page
            page = "premium"
            billing.refresh()
            return
        }
        // Position must be recorded before page changes away from the player.
        if (page == "player") saveProgress()
        previous = page
        page = target
        query = ""
        group = ""
        message = ""
        // Only content pages reload; favourites, more, account and others keep the current lists.
        if (target in listOf("live", "movie", "series", "sports")) load()
        if (target == "premium") billing.refresh()
        if (target == "account") {
            billing.refresh()
            if (account.signedIn) {
                scope.launch {
                    // A failed refresh only sets the message; accountVersion is bumped either way
                    // so the screen redraws.
                    try { account.refresh() } catch (_: Throwable) { message = "Account is offline. Try again." }
                    accountVersion++
                }
            }
        }
    }

    fun back() {
        // Ignore back while a playlist is being saved.
        if (playlistSaving) return
        when {
            // Editing returns to playlists; "connection" with no playlist being edited falls
            // through to the previous rules.
            page == "connection" && editingPlaylist != null -> {
                editingPlaylist = null
                page = "playlists"
            }
            page == "playlists" -> page = "more"
            else -> {
            if (page == "player") {
                saveProgress()
                // Premium keeps a live channel playing in the preview.
                if (watchItem != null || !policy.premium) {
                    player.pause()
                    resumeAfterBackground = false
                }
                // Releases the landscape lock set by openFullscreen.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // Top-level pages always go back to live and episodes to series. Other pages return to
            // previous only when it is a top-level page, playlists or episodes, and to live otherwise.
            page = if (page in listOf("live", "movie", "series", "sports", "favourites", "more")) "live"
            else if (page == "episodes") "series"
            else if (previous in listOf("live", "movie", "series", "sports", "favourites", "more", "playlists", "episodes")) previous
            else "live"
            }
        }
        message = ""
    }

    /**
     * Movie and series pages check their own section; every other kind, sports and favourites
     * included, checks "live".
     */
    fun eligible(kind: String = page): List<SavedPlaylist> =
        policy.available(profiles).filter { visibility.sectionEnabled(it.id, if (kind in listOf("movie", "series")) kind else "live") }

    fun selectProfile(playlist: SavedPlaylist) {
        profile = playlist
        choosePlaylist = false
        group = ""
        query = ""
        load()
    }

    fun load(force: Boolean = false) {
        // Example: on "sports" the kind is "live".
        val kind = page.takeIf { it in listOf("movie", "series") } ?: "live"
        val choices = eligible(kind)
        // The current profile is kept while still eligible; otherwise the first eligible one is
        // used, or null when none is, and the function stops at the early return below after
        // clearing the lists.
        val current = choices.firstOrNull { it.id == profile?.id } ?: choices.firstOrNull()
        profile = current
        // Live lists are kept when the guide already holds this playlist and channels are loaded,
        // so nothing is cleared and busy stays false.
        val kept = kind == "live" && current?.id == mobileGuide.playlistId && channels.isNotEmpty()
        // Cancelling first keeps an older load from overwriting the newer result.
        job?.cancel()
        if (!kept) {
            channels = emptyList()
            groups = emptyList()
        }
        titles = emptyList()
        busy = current != null && !kept
        message = ""
        val target = current ?: return
        job = scope.launch { loadPlaylist(this@PhoneLfx, this, target, kind, force) }
    }

    fun addPlaylist(name: String, server: String, user: String, password: String, m3u: Boolean) {
        if (!policy.canAddPlaylist(profiles.size)) {
            navigate("premium")
            return
        }
        busy = true
        message = "Checking your playlist…"
        // Calls the five-argument addPlaylist, with server first and name last, not this function
        // again.
        scope.launch { addPlaylist(server, user, password, m3u, name) }
    }

    var newPlaylistM3u by mutableStateOf(false)

    fun openPlaylistEditor(target: SavedPlaylist? = null, m3u: Boolean = false) {
        // Set before the checks, so it changes even when the user is redirected to premium.
        newPlaylistM3u = m3u
        if (target != null && !policy.premium) {
            navigate("premium")
            return
        }
        if (target == null && !policy.canAddPlaylist(profiles.size)) {
            navigate("premium")
            return
        }
        // The pending load is cancelled and busy reset, and "connection" is not a content page, so
        // navigate starts no new load.
        job?.cancel()
        busy = false
        editingPlaylist = target
        navigate("connection")
    }

    // Editing an existing playlist requires Premium.
    fun commitPlaylistEdit(name: String, server: String, user: String, password: String, m3u: Boolean) {
        val original = editingPlaylist
        // playlistSaving blocks repeat submits, and while it is set back and removePlaylist also
        // do nothing.
        if (original == null || playlistSaving) return
        if (!policy.premium) {
            navigate("premium")
            return
        }
        playlistSaving = true
        message = "Saving playlist…"
        // original is captured before launching, so later changes to editingPlaylist do not affect
        // this save.
        scope.launch { commitPlaylistEdit(server, user, password, m3u, original, name) }
    }

    fun movePlaylistToTop(playlist: SavedPlaylist) {
        val moved = LfxPlaylistOrder.move(profiles, playlist.id, 0)
        vault.save(moved)
        profiles = moved
    }

    /**
     * The vault is saved before state changes, playback from the playlist stops, and its cache
     * files are deleted in the background.
     */
    fun removePlaylist(playlist: SavedPlaylist) {
        if (playlistSaving) return
        val remaining = profiles.filterNot { it.id == playlist.id }
        vault.save(remaining)
        profiles = remaining
        if (playingProfile?.id == playlist.id) {
            stopPreview()
            watchItem = null
            playingProfile = null
        }
        if (profile?.id == playlist.id) {
            job?.cancel()
            mobileGuide.invalidate(playlist.id)
            profile = null
            channels = emptyList()
            groups = emptyList()
            titles = emptyList()
        }
        LfxExpiryReminders(activity).connectionChanged(playlist)
        scope.launch {
            liveCache.deleteFile(playlist.id)
            vodCache.deletePlaylist(playlist.id)
        }
        message = "Playlist removed from this device."
    }

    fun guarded(title: String, action: () -> Unit) {
        // All three conditions must hold to ask for the PIN; otherwise the action runs at once.
        if (parent.enabled && !adultUnlocked && parent.isAdult(title)) {
            pinAction = action
            pinNotice = "Enter your parental PIN"
        } else {
            action()
        }
    }

    fun openFullscreen() {
        // Without a channel or VOD item there is nothing to show full screen.
        if (playingChannel == null && watchItem == null) return
        if (page != "player") previous = page
        page = "player"
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    fun stopPreview() {
        player.pause()
        playingChannel = null
        resumeAfterBackground = false
    }

    fun playChannel(channel: TvChannel, target: SavedPlaylist? = profile) {
        val source = target ?: return
        guarded(channel.title) {
            // Example: tapping the channel already previewing from the same playlist, with no
            // error and a non-idle player, skips re-preparing, so the stream continues
            // uninterrupted.
            val keepPlaying = watchItem == null && playingProfile?.id == source.id && playingChannel?.id == channel.id &&
                player.playerError == null && player.playbackState != Player.STATE_IDLE
            // Runs while watchItem still points at any VOD item, so its position is recorded
            // before it is cleared.
            saveProgress()
            watchItem = null
            playingChannel = channel
            playingProfile = source
            playingTitle = channel.title
            message = ""
            if (!keepPlaying) {
                programmes = emptyList()
                player.setMediaItem(MediaItem.fromUri(XtreamClient(source.credentials).streamUrl(channel, "m3u8")))
                player.prepare()
                scope.launch { loadChannelProgrammes(source, channel) }
            }
            player.play()
            // Premium users keep the preview on the current page, while free users are moved to
            // the player page.
            if (!policy.premium) {
                if (page != "player") previous = page
                page = "player"
            }
        }
    }

    fun openVod(title: VodTitle) {
        val source = profile ?: return
        guarded(title.name) {
            // Series open the episode page and load episodes in the background; other kinds play
            // directly.
            if (title.kind == "series") {
                previous = page
                page = "episodes"
                episodeTitle = title
                episodes = emptyList()
                busy = true
                scope.launch { openVodEpisodes(this@PhoneLfx, source, title) }
            } else {
                chooseVod(VodWatchItem(source.id, title))
            }
        }
    }

    fun chooseVod(item: VodWatchItem) {
        val stored = watch.get(item)
        // Resume is offered only past 5,000 ms: a stored 4,000 ms plays from 0, while 120,000 ms
        // not completed sets pendingResume.
        if (stored != null && !stored.completed && stored.positionMs >= 5_000) {
            pendingResume = item to stored.positionMs
        } else {
            playVod(item, 0)
        }
    }

    fun playVod(item: VodWatchItem, positionMs: Long) {
        // If the playlist has been removed, nothing plays.
        val source = profiles.firstOrNull { it.id == item.playlistId } ?: return
        saveProgress()
        watchItem = item
        playingChannel = null
        playingProfile = source
        playingTitle = item.label
        previous = page
        page = "player"
        message = ""
        val client = XtreamClient(source.credentials)
        // An episode stream is used when the item has one, otherwise the title's stream.
        val url = item.episode?.let(client::episodeStreamUrl)
            ?: client.vodStreamUrl(item.title)
        player.setMediaItem(MediaItem.fromUri(url), positionMs)
        player.prepare()
        player.play()
        pendingResume = null
    }

    fun saveProgress() {
        // Only VOD items are recorded, with position, duration and whether playback ended; live
        // channels are skipped.
        watchItem?.let { watch.record(it, player.currentPosition, player.duration, player.playbackState == Player.STATE_ENDED) }
    }

    fun favourite(channel: TvChannel, target: SavedPlaylist? = profile) {
        val source = target ?: return
        if (!policy.premium) {
            navigate("premium")
        } else {
            favorites.toggle(source.id, channel)
        }
    }

    fun nextChannel() {
        val current = playingChannel ?: return
        val source = playingProfile ?: return
        // Only channels visible in the cached list take part, and nothing happens if the cache is
        // empty.
        val visible = liveCache.peek(source.id)?.channels.orEmpty().filter { visibility.enabled(source.id, "live", it.categoryId) }
        if (visible.isEmpty()) return
        val index = visible.indexOfFirst { it.id == current.id }
        // Example with three channels: index 2 gives (2+1+3)%3 = 0, wrapping to the first, and a
        // current channel not in the list (index -1) also gives 0.
        playChannel(visible[(index + 1 + visible.size) % visible.size], source)
    }


    fun signIn() { page = "account"; message = "" }

    // Starts device pairing and asks the account service to email a sign-in code.
    fun sendSignInCode() {
        if (signInBusy) return
        val email = signInEmail.trim()
        // The trimmed address is checked against Android's email pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            message = "Enter a valid email address."
            return
        }
        signInBusy = true
        message = "Sending your sign-in code…"
        // Any earlier pairing or verification is cancelled, so only one runs at a time.
        pairJob?.cancel()
        pairJob = scope.launch {
            var secret: String? = null
            try {
                val pairing = account.startPairing()
                secret = pairing.getString("deviceSecret")
                account.requestEmailCode(email, secret)
                // The secret is kept only after the email request succeeds, and verifySignInCode
                // needs it.
                signInSecret = secret
                signInCode = ""
                signInCodeSent = true
                message = "Code sent to $email. Enter it below within 10 minutes."
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops instead of showing an
                // error.
                throw cause
            } catch (cause: Exception) {
                message = cause.message ?: "Could not send the code. Please try again."
            } finally {
                // Runs on success, failure and cancellation, so the buttons never stay locked.
                signInBusy = false
            }
        }
    }

    fun verifySignInCode() {
        if (signInBusy) return
        // Only the length is checked here; the server decides whether the code is right.
        if (signInCode.length != 6) {
            message = "Enter the six-digit code from your email."
            return
        }
        signInBusy = true
        message = "Signing you in…"
        pairJob?.cancel()
        pairJob = scope.launch {
            try {
                account.verifyEmailCode(signInCode, signInSecret)
                // A false poll is treated as failure and shown through the catch below.
                if (!account.poll(signInSecret)) throw IllegalStateException("Could not complete sign-in. Request a new code.")
                signInSecret = ""
                signInCode = ""
                signInCodeSent = false
                accountVersion++
                billing.refresh()
                message = if (policy.premium) "Signed in · Premium is active." else "Signed in successfully."
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                message = cause.message ?: "Could not sign in. Please try again."
            } finally {
                signInBusy = false
            }
        }
    }

    fun close() {
        // Progress is saved before the player is released, and cancelling the scope last also ends
        // the five-second save loop.
        saveProgress()
        job?.cancel()
        pairJob?.cancel()
        billing.close()
        player.release()
        scope.cancel()
    }
}
