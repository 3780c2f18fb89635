/*
 * The TV program's start: a D-pad browser built in code. A rail of sections on the left, the
 * category list and the guide list (both RowAdapter) in the middle and the live preview on the
 * right. Full-screen playback, the live timeline and the gates are laid over it in
 * detailsOverlay; Compose screens run in ComposeViews.
 */
package com.melnorel.tv

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Holds all browser state in fields and rebuilds its own view tree in showWelcome and showBrowser.
 * The section field decides what the shared category and guide lists show: 0 Live TV, 1 Movies, 2
 * Series, 4 Sports and 5 Favorites. Rail targets 3, 6 and 7 open overlays instead and leave
 * section unchanged.
 */
open class NativeTvNavigationActivity : ComponentActivity() {
    /**
     * A bare holder. RowAdapter builds and binds the row views, so it carries no fields of its
     * own.
     */
    class Row(view: View) : RecyclerView.ViewHolder(view)

    /** A favourite channel with the playlist that carries it. */
    data class LiveEntry(val profile: SavedPlaylist, val channel: TvChannel)

    /** One line of the category list; a header opens a guide view rather than filtering. */
    class BrowserCategory(val id: String?, val name: String, val header: Boolean = false)

    var liveCompact = false
    /**
     * Read by refreshRows for the header, by visibleChannels, by activateItem and by the guide
     * loaders. switchPlaylist limits it to 0, 1, 2, 4 or 5.
     */
    var section = 0
    /**
     * Restored by focusGuide through focusRow, which clamps it to the list size. It is reset to 0
     * on each playlist or section change and on each new category.
     */
    var lastGuidePosition = 0
    /**
     * Also indexes browserCategories for the Live TV header and for the chosen VOD category.
     * showLive never lets it fall below 2, the "All channels" row.
     */
    var lastCategoryPosition = 0
    lateinit var rail: LinearLayout
    /**
     * The names bound in the category list, rebuilt together with browserCategories so that index
     * n in both is the same row.
     */
    var categoryItems: List<String> = emptyList()
    /**
     * The lines of the middle list. Besides titles it can hold a single status line, such as
     * "Loading…" or a provider error. activateItem then finds nothing at that position in the
     * section's real data.
     */
    var guideItems: List<String> = emptyList()
    var browserCategories: List<BrowserCategory> = emptyList()
    /**
     * Set by loadVodSection and cleared at the start of each showSection, so only movie and series
     * lists have it on.
     */
    var posterMode = false
    var watchlistMode = false
    /**
     * Sorted and filtered titles; guide row n opens visibleVod[n] in activateItem.
     */
    var visibleVod: List<VodTitle> = emptyList()
    /**
     * A getter, so each read converts the current LfxTheme colour and follows a theme change
     * without rebuilding the views.
     */
    val accent: Int get() = LfxTheme.accent.toArgb()
    val surface: Int get() = LfxTheme.surface.toArgb()
    val muted: Int = Color.rgb(152, 172, 188)
    var episodeRailIndex = 0
    var episodeRailNavigationActive = false
    internal val cache by lazy { LfxPlaylistCache(this) }
    var activePlaylist: SavedPlaylist? = null
    var channelData: List<TvChannel> = emptyList()
    var categoryData: List<TvCategory> = emptyList()
    val categoryPreferences by lazy { LfxCategoryPreferences(this) }
    val vodLibrary by lazy { LfxVodLibrary(this, lifecycleScope) }
    lateinit var detailsOverlay: FrameLayout
    val accountSync by lazy {
        // The profile lambda reads profiles at call time, so playlists added later are included.
        // The channel lookup uses only cache.peek. The last callback reloads favourites only while
        // section 5 is on screen.
        LfxAccountSync(this, lifecycleScope, { profiles }, { cache.peek(it.id)?.channels.orEmpty() }, favorites) { if (section == 5) loadFavorites() }
    }
    val uiPrefs by lazy { getSharedPreferences("lfx_tv_ui", MODE_PRIVATE) }
    val sportsCachePrefs by lazy { getSharedPreferences("lfx_sports_cache", MODE_PRIVATE) }
    /**
     * Bumped by each loadVodSection call. A request whose number is no longer the latest drops its
     * results, so a slow earlier load cannot overwrite a newer one.
     */
    var vodRequestSerial = 0
    var vodFullLoadPending = false
    val sportsEpgAttemptAtMs = mutableMapOf<Pair<String, Int>, Long>()
    /**
     * Allows at most three holders at once. fetchGuides takes a permit per channel, and
     * loadPlaylistSnapshot holds one for a whole playlist load.
     */
    val epgGate = Semaphore(3)
    var sportsScanProgress = 0
    var sportsScanTotal = 0
    var sportsScanFailed = 0
    var sportsGuideRevision = 0
    /**
     * Keyed by playlist id. updateSportsResults fills an entry the first time a playlist's sports
     * results are shown and reuses it after that.
     */
    val preparedSportsGuides = mutableMapOf<String, PreparedSportsGuide>()
    /**
     * Programmes by channel id for the active playlist only; switchPlaylist clears it. A key with
     * an empty list still counts as fetched: bindEpgRow then shows "No guide information" instead
     * of "Loading guide…", and loadGuide does not request that channel again.
     */
    val epgLoaded = mutableMapOf<Int, List<TvProgramme>>()
    /**
     * 6 × 60 × 60 = 21,600 seconds.
     */
    val sportsWindowSeconds = 6 * 60 * 60L

    internal val vault by lazy { PlaylistVault(this) }
    internal val favorites by lazy { LfxFavoritesStore(this) }
    internal val access by lazy { LfxAccessPolicy(this) }
    internal val watchStore by lazy { LfxWatchStore(this) }
    /**
     * Starts from vault.read() in onCreate and is replaced by the list vault.add returns when a
     * playlist is added.
     */
    internal var profiles: List<SavedPlaylist> = emptyList()
    internal var adultUnlocked = false
    private lateinit var root: FrameLayout
    private lateinit var header: TextView
    private lateinit var playlistButton: TextView
    private lateinit var categoryList: RecyclerView
    private lateinit var guideList: RecyclerView
    private lateinit var previewTitle: TextView
    private lateinit var previewNow: TextView
    private lateinit var previewNote: TextView
    private lateinit var previewView: PlayerView
    /**
     * The muted preview player. It is created only in updatePreviewPanel and released only through
     * releasePreview.
     */
    private var previewPlayer: ExoPlayer? = null
    /**
     * Cancelled on each focus change, so only the last focused channel gets past the 600 ms wait
     * and opens a stream.
     */
    private var previewJob: Job? = null
    /**
     * Cancelled by each switchPlaylist, so a slow load of an earlier playlist cannot overwrite the
     * newer one.
     */
    private var loadJob: Job? = null
    private var epgJob: Job? = null
    /**
     * Null means no category filter ("All channels"). It is set in chooseCategory and cleared by
     * switchPlaylist.
     */
    private var selectedCategoryId: String? = null
    /**
     * Set by rememberRecent. It gives a row the tuned background and gives the timelines their
     * current channel.
     */
    private var tunedChannelId: Int? = null
    /**
     * Most recent first, at most eight entries, one per channel id; see rememberRecent.
     */
    internal val recentChannels = mutableListOf<TvChannel>()
    internal var favoriteEntries: List<LiveEntry> = emptyList()
    /**
     * Keyed by playlist id and channel id together, because favourites from different playlists
     * can share a channel id.
     */
    private val favoriteGuide = mutableMapOf<Pair<String, Int>, List<TvProgramme>>()
    private var sportsEvents: List<SportsHubEvent> = emptyList()
    /**
     * Formats programme and fixture start times as 24-hour hours and minutes in the device's
     * default locale.
     */
    private val clock = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is loaded before any view is built, so the root background and the accent
        // getters read the loaded colours.
        super.onCreate(savedInstanceState)
        LfxTheme.load(this)
        LfxExpiryReminders.start(this)
        root = FrameLayout(this).apply { setBackgroundColor(LfxTheme.background.toArgb()) }
        // Created once and added again after root.removeAllViews in showWelcome and showBrowser.
        // It is always added last, so it lies over the browser. Being clickable keeps taps from
        // reaching the views beneath it.
        detailsOverlay = FrameLayout(this).apply { visibility = View.GONE; isClickable = true }
        setContentView(root)
        // Back closes a view laid over the browser before it leaves the app; Compose overlays take
        // their Back key themselves.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Turning this callback off before dispatching again lets the next registered handler,
            // or the default finish, take the press; left on, the dispatch would come straight
            // back here. It is turned on again so the next Back is also checked for an overlay.
            override fun handleOnBackPressed() {
                if (detailsOverlay.visibility == View.VISIBLE) { closeOverlay(); return }
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
        // With no saved playlists the welcome screen is shown instead of the browser.
        profiles = vault.read()
        if (profiles.isEmpty()) showWelcome() else {
            // The expiry notification names the playlist to open.
            val wanted = intent?.getStringExtra("lfx_expiry_playlist") ?: intent?.data?.lastPathSegment ?: uiPrefs.getString("active_playlist", null)
            val usable = access.available(profiles)
            // Precedence: the notification extra, then the last path segment of the intent data,
            // then the last active playlist saved by switchPlaylist. If the wanted id is absent or
            // not usable, the first usable playlist opens.
            showBrowser(usable.firstOrNull { it.id == wanted } ?: usable.first())
        }
    }

    // The expiry notification reopens a running TV app (single top) on its playlist.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the notification extra is read here, not the data path. Any other new intent is
        // ignored.
        val wanted = intent.getStringExtra("lfx_expiry_playlist") ?: return
        // A playlist that is missing or not usable leaves the current screen as it is.
        access.available(profiles).firstOrNull { it.id == wanted }?.let { showBrowser(it) }
    }

    override fun onDestroy() {
        // The preview player is unregistered and released before the activity is torn down.
        releasePreview()
        super.onDestroy()
    }

    // ── Helpers the views share ─────────────────────────────────────────────────

    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Shared by every view built in code: white, vertically centred text with size in sp, and bold
     * kept on the view's own typeface.
     */
    fun text(value: String, sp: Int, bold: Boolean): TextView = TextView(this).apply {
        text = value
        textSize = sp.toFloat()
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER_VERTICAL
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Corners are given in dp and converted with dp(), so a radius of 8 at density 2.0 becomes 16
     * px.
     */
    fun shape(color: Int, radiusDp: Int): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * The unfocused state is a transparent shape rather than no background, so the button keeps
     * its shape.
     */
    fun focusShape(focused: Boolean): Drawable = shape(if (focused) accent else Color.TRANSPARENT, 8)

    /**
     * Focus wins over selection. A selected row gets the accent at alpha 90 of 255, roughly 35 %
     * opaque.
     */
    fun categorySurface(focused: Boolean, selected: Boolean): Drawable = when {
        focused -> shape(Color.rgb(232, 241, 252), 6)
        selected -> shape(Color.argb(90, Color.red(accent), Color.green(accent), Color.blue(accent)), 6)
        else -> shape(Color.TRANSPARENT, 6)
    }

    /**
     * Order of precedence: focused, then tuned, then alternating stripes. A tuned row that has
     * focus shows the accent.
     */
    fun epgChannelBackground(focused: Boolean, even: Boolean, tuned: Boolean): Drawable = when {
        focused -> shape(accent, 6)
        tuned -> shape(Color.rgb(28, 52, 78), 6)
        even -> shape(Color.rgb(16, 25, 40), 6)
        else -> shape(Color.rgb(12, 19, 31), 6)
    }

    /**
     * A diagonal gradient, lighter when focused; only a focused card also gets a 2 dp accent
     * outline.
     */
    fun sportsCardBackground(focused: Boolean): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        if (focused) intArrayOf(Color.rgb(30, 66, 104), Color.rgb(14, 30, 52)) else intArrayOf(Color.rgb(17, 31, 50), Color.rgb(10, 18, 31)),
    ).apply {
        cornerRadius = dp(12).toFloat()
        if (focused) setStroke(dp(2), accent)
    }

    /**
     * Example: 3,725,000 ms is 3725 s and gives "1:02:05". 125,000 ms gives "2:05"; below an hour
     * the minutes are not limited to two digits.
     */
    fun watchTime(ms: Long): String {
        val seconds = ms / 1000
        return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60) else "%d:%02d".format(seconds / 60, seconds % 60)
    }

    fun bindArtwork(view: ImageView, url: String) {
        // A blank url clears the image, so a recycled view does not keep the artwork of its
        // earlier item.
        if (url.isBlank()) { view.setImageDrawable(null); return }
        // Coil loads the image asynchronously and sets it on the view when it arrives.
        Coil.imageLoader(this).enqueue(ImageRequest.Builder(this).data(url).target(view).build())
    }

    /**
     * A refused connection and a timeout give the same message. Any other error shows its own
     * message or a generic fallback.
     */
    fun providerError(error: Throwable): String = when (error) {
        is java.net.UnknownHostException -> "The provider's server could not be found. Check the address."
        is java.net.ConnectException, is java.net.SocketTimeoutException -> "The provider did not answer. Try again later."
        else -> error.message ?: "The provider could not be reached."
    }

    // ── Welcome and adding a playlist ───────────────────────────────────────────

    internal fun showWelcome() {
        // The browser, with its preview view, is about to be removed, so the player is released
        // first.
        releasePreview()
        root.removeAllViews()
        root.addView(LfxWelcomeView(this, { connectionDialog(false) }, { connectionDialog(true) }, { showAccountSignIn() }, { showPremium() }, { showAccountSignIn() }), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The overlay is added again on top, so gates, the premium screen and sign-in can open
        // over the welcome screen.
        root.addView(detailsOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** The Xtream Codes or M3U form; the playlist is checked against the provider before it is saved. */
    fun connectionDialog(m3u: Boolean) {
        // The limit is checked against the number of playlists already saved; when it is reached,
        // the gate opens instead of the form.
        if (!access.canAddPlaylist(profiles.size)) { showGate(LfxPremiumFeature.PLAYLISTS); return }
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        // Each field adds itself to the form as it is created, so the order of the calls below is
        // the order on screen.
        fun field(hint: String, secret: Boolean = false) = EditText(this).apply {
            this.hint = hint
            isSingleLine = true
            // Password fields get the password variation, and the other fields the URI variation.
            inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            form.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        val name = field("Playlist name")
        val server = field(if (m3u) "M3U playlist URL" else "Server (http://…)")
        // M3U needs only a URL, so the username and password fields are null and send empty
        // strings.
        val user = if (m3u) null else field("Username")
        val password = if (m3u) null else field("Password", true)
        val message = TextView(this).apply { setTextColor(Color.rgb(255, 138, 128)); setPadding(0, dp(8), 0, 0) }
        form.addView(message)
        // Connect gets no listener here; one is set on the button after show(). A click then no
        // longer closes the dialog on its own, so the dialog stays open to show an error, and only
        // a successful connect dismisses it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (m3u) "M3U playlist URL" else "Xtream Codes")
            .setView(form)
            .setPositiveButton("Connect", null)
            .setNegativeButton("Back", null)
            .show()
        val connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        connect.setOnClickListener {
            // Disabled while the attempt runs so a second press cannot start another. It is
            // enabled again only on failure.
            connect.isEnabled = false
            message.text = "Connecting…"
            lifecycleScope.launch {
                try {
                    val credentials = validateCredentials(XtreamCredentials(server.text.toString(), user?.text?.toString().orEmpty(), password?.text?.toString().orEmpty(), m3u))
                    // The provider is contacted on the IO dispatcher before anything is saved, so
                    // a failing login saves nothing.
                    val subscription = withContext(Dispatchers.IO) { XtreamClient(credentials).authenticate() }
                    // An empty or blank name gets a default label that depends on the playlist
                    // type.
                    val label = name.text.toString().trim().ifBlank { if (m3u) "M3U playlist" else "My playlist" }
                    profiles = vault.add(profiles, label, credentials)
                    // The last entry of the list returned by vault.add is taken as the new
                    // playlist. Its id keys the subscription and the expiry reminder.
                    val added = profiles.last()
                    XtreamSubscriptionStore(this@NativeTvNavigationActivity).save(added.id, subscription)
                    LfxExpiryReminders(this@NativeTvNavigationActivity).schedule(added)
                    dialog.dismiss()
                    leaveSettings()
                    showBrowser(added)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the handler below does not report it as a failed
                    // connection.
                    throw e
                } catch (e: Exception) {
                    message.text = e.message ?: "Connection failed. Check the details."
                    connect.isEnabled = true
                }
            }
        }
    }

    // ── Browser ─────────────────────────────────────────────────────────────────

    private fun showBrowser(profile: SavedPlaylist) {
        // Builds the browser from scratch on each call, left to right: rail 150 dp, categories 190
        // dp, guide taking the remaining width, preview 290 dp. The lateinit view fields are
        // assigned again each time.
        root.removeAllViews()
        val browser = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(18), dp(18), dp(18), dp(18)) }
        rail = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, dp(10), 0) }
        rail.addView(ImageView(this).apply { setImageResource(R.drawable.lfx_brand_logo); scaleType = ImageView.ScaleType.FIT_START }, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
        // The label stays empty here; refreshRows sets it to the active playlist name.
        playlistButton = railButton("") { choosePlaylist() }
        rail.addView(playlistButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(40)).apply { bottomMargin = dp(12) })
        // RAIL pairs labels with section numbers, so rail order differs from the numbers: Sports
        // (4) comes before Recordings (3).
        RAIL.forEach { (label, target) -> rail.addView(railButton(label) { openSection(target) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(40))) }
        browser.addView(rail, LinearLayout.LayoutParams(dp(150), MATCH_PARENT))
        // The adapter's first argument marks this as the category list. Item animations are off,
        // so the frequent full notifyDataSetChanged calls redraw without animating.
        categoryList = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@NativeTvNavigationActivity); adapter = RowAdapter(true, this@NativeTvNavigationActivity); itemAnimator = null }
        browser.addView(categoryList, LinearLayout.LayoutParams(dp(190), MATCH_PARENT).apply { rightMargin = dp(12) })
        val middle = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        header = text("", 18, true)
        middle.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, dp(40)))
        guideList = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@NativeTvNavigationActivity); adapter = RowAdapter(false, this@NativeTvNavigationActivity); itemAnimator = null }
        middle.addView(guideList, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        browser.addView(middle, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        val preview = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0) }
        // The preview player view comes from a layout resource, unlike the rest of the browser.
        previewView = layoutInflater.inflate(R.layout.lfx_live_preview_player, preview, false) as PlayerView
        preview.addView(previewView, LinearLayout.LayoutParams(MATCH_PARENT, dp(156)))
        previewTitle = text("", 16, true)
        previewNow = text("", 13, false).apply { setTextColor(muted); maxLines = 3 }
        previewNote = text("", 12, false).apply { setTextColor(muted) }
        preview.addView(previewTitle, LinearLayout.LayoutParams(MATCH_PARENT, dp(36)))
        preview.addView(previewNow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        preview.addView(previewNote, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        browser.addView(preview, LinearLayout.LayoutParams(dp(290), MATCH_PARENT))
        root.addView(browser, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(detailsOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The current section is passed on, so a rebuilt browser reopens on the section that was
        // showing.
        switchPlaylist(profile, section)
    }

    /**
     * Focus on any rail button widens the rail through showZone(0). Only key-down events are
     * handled: OK or Enter runs the action, and Right moves to the category list at its remembered
     * position.
     */
    private fun railButton(label: String, click: () -> Unit) = text(label, 14, true).apply {
        isFocusable = true
        isFocusableInTouchMode = true
        setPadding(dp(12), 0, dp(8), 0)
        background = focusShape(false)
        setOnFocusChangeListener { v, focused -> v.background = focusShape(focused); if (focused) showZone(0, true) }
        setOnClickListener { click() }
        setOnKeyListener { _, key, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (key) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { click(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { showZone(1, true); focusCategory(); true }
                else -> false
            }
        }
    }

    /** Zone 0 is the rail, 1 the category list and 2 the guide; the rail narrows away from zone 0. */
    fun showZone(zone: Int, animate: Boolean) {
        // rail exists only after showBrowser, so calls made from the welcome screen do nothing.
        if (!::rail.isInitialized) return
        // 150 dp in zone 0 and 110 dp otherwise. The layout params are replaced only when the
        // width changes, which avoids a relayout on each focus move.
        val width = dp(if (zone == 0) 150 else 110)
        if (rail.layoutParams.width != width) {
            rail.layoutParams = rail.layoutParams.apply { this.width = width }
        }
        // The category list dims to 72 % only while the guide has focus.
        categoryList.alpha = if (zone == 2) .72f else 1f
        // Rail alpha is 1 in zone 0 and 0.8 elsewhere. It fades over 120 ms when animate is set,
        // otherwise it changes at once.
        if (animate) rail.animate().alpha(if (zone == 0) 1f else .8f).setDuration(120).start() else rail.alpha = if (zone == 0) 1f else .8f
    }

    // Channel rows keep their key listener for OK; Left from any guide row returns to the categories.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Matches only when the focused view's direct parent is the guide list, that is, when a
        // guide row itself has focus. The activity sees only keys the focused views did not
        // consume.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && ::guideList.isInitialized && window.decorView.findFocus()?.parent === guideList) {
            showZone(1, true)
            focusCategory()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun focusGuide() = focusRow(guideList, lastGuidePosition)

    fun focusCategory() = focusRow(categoryList, lastCategoryPosition)

    private fun focusRow(list: RecyclerView, position: Int) {
        // A list with no adapter counts as empty, and an empty list takes focus itself.
        val count = list.adapter?.itemCount ?: 0
        if (count == 0) { list.requestFocus(); return }
        // The saved position is clamped to the list: position 9 in a 5-row list focuses row 4.
        val target = position.coerceIn(0, count - 1)
        val view = list.layoutManager?.findViewByPosition(target)
        // Focus moves at once only when the row is laid out and no adapter update or layout is
        // pending; otherwise the view found now could be rebound or stale.
        if (view != null && !list.hasPendingAdapterUpdates() && !list.isLayoutRequested) { view.requestFocus(); return }
        // Rows are rebound on the next layout; focus waits for it.
        list.scrollToPosition(target)
        // The listener removes itself first, so it runs on the next layout only. If the row is
        // still not laid out then, focus does not move.
        list.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                list.viewTreeObserver.removeOnGlobalLayoutListener(this)
                list.layoutManager?.findViewByPosition(target)?.requestFocus()
            }
        })
    }

    fun refreshRows() {
        // Both lists and the header exist only after showBrowser, so calls made before it do
        // nothing.
        if (!::guideList.isInitialized) return
        playlistButton.text = "▾ ${activePlaylist?.name.orEmpty()}"
        header.text = when (section) {
            // The Live TV header names the category at lastCategoryPosition and falls back to
            // "Live TV" when there is none.
            0 -> browserCategories.getOrNull(lastCategoryPosition)?.name?.let { "Live TV · $it" } ?: "Live TV"
            4 -> "Sports"
            5 -> "Favorites"
            1 -> "Movies"
            else -> "Series"
        }
        // Both lists are rebound in full; neither adapter receives a finer update here.
        categoryList.adapter?.notifyDataSetChanged()
        guideList.adapter?.notifyDataSetChanged()
    }

    private fun choosePlaylist() {
        // The extra entry sits at index profiles.size, where getOrNull returns null, and that null
        // opens the add-playlist choice.
        val names = profiles.map { it.name } + "Add playlist  +"
        AlertDialog.Builder(this).setTitle("Playlists").setItems(names.toTypedArray()) { _, i ->
            val chosen = profiles.getOrNull(i)
            when {
                // The second choice (index 1) opens the M3U form; the first opens the Xtream form.
                chosen == null -> AlertDialog.Builder(this).setItems(arrayOf("Xtream Codes — server, username & password", "M3U playlist URL")) { _, k -> connectionDialog(k == 1) }.show()
                // A saved playlist the access policy does not allow opens the playlists gate
                // instead of switching.
                !access.canUsePlaylist(chosen.id, profiles) -> showGate(LfxPremiumFeature.PLAYLISTS)
                else -> switchPlaylist(chosen, section)
            }
        }.show()
    }

    /** Makes a playlist the active one and loads its channels, from the cache first. */
    fun switchPlaylist(profile: SavedPlaylist, requestedSection: Int) {
        // The id is saved so onCreate can reopen this playlist on the next start.
        activePlaylist = profile
        uiPrefs.edit().putString("active_playlist", profile.id).apply()
        // Anything but a browser section falls back to Live TV: a request for 3 (Recordings)
        // becomes 0.
        section = if (requestedSection in listOf(0, 1, 2, 4, 5)) requestedSection else 0
        // Old channels, guides and the category filter are cleared first, so no row of the
        // previous playlist stays on screen while the new one loads.
        channelData = emptyList(); categoryData = emptyList(); epgLoaded.clear(); selectedCategoryId = null
        lastCategoryPosition = 0; lastGuidePosition = 0
        // A single placeholder line is shown while loading runs.
        categoryItems = emptyList(); browserCategories = emptyList(); guideItems = listOf("Loading ${profile.name}…")
        refreshRows()
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                // The in-memory peek comes first; cache.load is used only when it returns nothing.
                val cached = cache.peek(profile.id) ?: cache.load(profile.id)
                // The cached snapshot is wrapped in a mutable holder and handed to
                // loadCategoriesAndChannels. The code below still uses cached itself.
                val ref = Ref.ObjectRef<PlaylistSnapshot?>().apply { element = cached }
                val (groups, channels) = withContext(Dispatchers.IO) { coroutineScope { loadCategoriesAndChannels(XtreamClient(profile.credentials), ref) } }
                // An empty channel list is an error only when nothing was cached. With a cache, an
                // empty result is accepted as is.
                if (channels.isEmpty() && cached == null) throw IllegalStateException("This playlist has no live channels")
                categoryData = groups
                channelData = channels
                // epgLoaded was cleared above, so it now holds only this playlist's cached guide.
                epgLoaded.putAll(cached?.epg.orEmpty())
                // Categories, channels and the time are fresh. Movie and series groups are kept
                // from the cache or left empty, and the guide is stored as a copy of epgLoaded.
                cache.put(profile.id, PlaylistSnapshot(groups, channels, cached?.movieGroups.orEmpty(), cached?.seriesGroups.orEmpty(), epgLoaded.toMap(), System.currentTimeMillis()))
                showSection()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure replaces the guide list with one line of readable text from
                // providerError.
                guideItems = listOf(providerError(e))
                refreshRows()
            }
        }
    }

    // ── Sections ────────────────────────────────────────────────────────────────

    private fun openSection(target: Int) {
        // Any open overlay is closed before the section changes.
        closeOverlay()
        // Live TV (0) and Search (7) have no premium feature and are never gated.
        val feature = when (target) {
            1, 2 -> LfxPremiumFeature.MOVIES_SERIES
            3 -> LfxPremiumFeature.RECORDINGS
            4 -> LfxPremiumFeature.SPORTS
            5 -> LfxPremiumFeature.FAVORITES
            6 -> LfxPremiumFeature.SETTINGS
            else -> null
        }
        if (feature != null && !access.allows(feature)) { showGate(feature); return }
        // Recordings, Settings and Search open over the browser without changing section. Movies
        // and Series go through openVodSection, and the rest become the current section.
        when (target) {
            3 -> showOverlay(compose { LfxRecordingsScreen() })
            6 -> showSettings()
            7 -> showProgramSearch()
            1, 2 -> { lastCategoryPosition = 0; lastGuidePosition = 0; openVodSection(target) }
            else -> { section = target; lastCategoryPosition = 0; lastGuidePosition = 0; showSection() }
        }
    }

    internal fun showSection() {
        // Cleared on each section load; loadVodSection sets it again for movies and series.
        posterMode = false
        when (section) {
            0 -> showLive()
            5 -> loadFavorites()
            // Sports first shows what the cache already allows, then starts a scan.
            4 -> { updateSportsResults(); startSportsScan() }
            else -> loadVodSection()
        }
    }

    private fun showLive() {
        val profile = activePlaylist ?: return
        // The first three rows are fixed: two guide headers at 0 and 1, and "All channels" at 2.
        // Provider categories follow, keeping only those enabled in categoryPreferences.
        browserCategories = listOf(
            BrowserCategory(TIMELINE, "TV Guide", true),
            BrowserCategory(UNIFIED, "All playlists guide", true),
            BrowserCategory(null, "All channels"),
        ) + categoryData.filter { categoryPreferences.enabled(profile.id, "live", it.id) }.map { BrowserCategory(it.id, it.name) }
        categoryItems = browserCategories.map { it.name }
        // Keeps the saved position off the two header rows, so the list starts on "All channels".
        if (lastCategoryPosition < 2) lastCategoryPosition = 2
        guideItems = visibleChannels().map { it.title }
        refreshRows()
        // After the rows are drawn, guides are requested for the visible channels that have none
        // yet.
        loadGuide()
    }

    /** The live channels of the chosen category, without hidden categories. */
    fun visibleChannels(): List<TvChannel> {
        // Outside Live TV this is always empty, so activateItem, loadGuide and updatePreviewPanel
        // find no channel in other sections.
        if (section != 0) return emptyList()
        val hidden = activePlaylist?.let { categoryPreferences.hidden(it.id, "live") }.orEmpty()
        // Channels in hidden categories stay out even under "All channels"; a chosen category
        // keeps only its own channels.
        return channelData.filter { it.categoryId !in hidden && (selectedCategoryId == null || it.categoryId == selectedCategoryId) }
    }

    fun isTunedChannel(channel: TvChannel): Boolean = channel.id == tunedChannelId

    fun chooseCategory(position: Int) {
        // A position past the end gives null. In Live TV that falls through to showing all
        // channels.
        val category = browserCategories.getOrNull(position)
        // Live TV headers open the timeline. Only the second header, "All playlists guide", gives
        // the merged view.
        if (section == 0 && category != null && category.header) {
            showTimeline(category.id == UNIFIED)
            return
        }
        // A locked adult category asks for unlock first, then calls this method again with the
        // same position.
        if (category != null && adultLocked(category.name)) { guardAdult(category.name) { chooseCategory(position) }; return }
        // In Movies and Series the three header rows open their own screens, and any other row
        // opens the browser for that category, with null meaning "all". The method returns here,
        // so the guide zone does not take focus.
        if (section in 1..2 && category != null) {
            lastCategoryPosition = position
            when (category.id) {
                CONTINUE -> showContinueWatching()
                SEARCH -> showVodSearch()
                SORT -> showMovieSort()
                else -> showVodBrowser(category.id ?: "all")
            }
            return
        }
        // The "Sports Guide" header opens the full sports guide.
        if (section == 4 && category != null && category.header) { showSportsGuide(); return }
        lastCategoryPosition = position
        lastGuidePosition = 0
        selectedCategoryId = category?.id
        when (section) {
            0 -> showLive()
            1, 2 -> loadVodSection()
            else -> refreshRows()
        }
        // After a normal category choice, focus moves to the guide at its first row.
        showZone(2, true)
        focusGuide()
    }

    fun activateItem(position: Int) {
        // The position indexes the same list the section's guide rows were built from. Sections
        // without a case here ignore OK.
        when (section) {
            0 -> visibleChannels().getOrNull(position)?.let { channel -> activePlaylist?.let { playChannel(channel, it, visibleChannels()) } }
            // The favourites from the same playlist become this channel's up and down neighbours.
            5 -> favoriteEntries.getOrNull(position)?.let { entry -> playChannel(entry.channel, entry.profile, favoriteEntries.filter { it.profile.id == entry.profile.id }.map { it.channel }) }
            1, 2 -> visibleVod.getOrNull(position)?.let { showVodDetails(it) }
            // A sports event plays its first listed channel, with all of the active playlist's
            // channels as neighbours.
            4 -> sportsEvents.getOrNull(position)?.channels?.firstOrNull()?.let { channel -> activePlaylist?.let { playChannel(channel, it, channelData) } }
        }
    }

    private fun loadGuide() {
        // At most 40 channels without a guide are requested per call. Example: 100 visible
        // channels with none loaded give 40, fetched in five batches of 8. The rest wait for a
        // later showLive call.
        val profile = activePlaylist ?: return
        val wanted = visibleChannels().filter { it.id !in epgLoaded }.take(40)
        if (wanted.isEmpty()) return
        // Only one guide loader runs; a newer call cancels the older one.
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            // Each batch is applied as soon as it arrives, so rows fill in eight at a time.
            wanted.chunked(8).forEach { batch ->
                val loaded = fetchGuides(profile, batch)
                // Stops if the active playlist changed during the fetch, so its guides never land
                // in another playlist's epgLoaded.
                if (activePlaylist?.id != profile.id) return@launch
                epgLoaded.putAll(loaded)
                applyGuideMappings(profile)
                // The cache is updated only when it already holds a snapshot for this playlist.
                cache.peek(profile.id)?.let { cache.put(profile.id, it.copy(epg = it.epg + loaded)) }
                // The list and preview are refreshed only while Live TV is still the section on
                // screen.
                if (section == 0) {
                    guideList.adapter?.notifyDataSetChanged()
                    updatePreviewPanel(lastGuidePosition)
                }
            }
        }
    }

    /** Each channel's programmes, a few requests at a time; a channel whose guide fails gets none. */
    private suspend fun fetchGuides(profile: SavedPlaylist, channels: List<TvChannel>): List<Pair<Int, List<TvProgramme>>> = coroutineScope {
        // All requests are started together, but epgGate lets only three run at once. A failure
        // gives an empty list, which marks the channel as loaded.
        channels.map { channel -> async { channel.id to runCatching { epgGate.withPermit { fetchChannelProgrammes(profile, channel) } }.getOrDefault(emptyList()) } }.awaitAll()
    }

    /**
     * Returns the programme airing now and the first one that starts at or after its end. With
     * nothing airing, next is the first one that starts from now on.
     */
    private fun nowAndNext(programmes: List<TvProgramme>?): Pair<TvProgramme?, TvProgramme?> {
        val now = System.currentTimeMillis() / 1000
        // Epoch seconds, matching startEpoch and endEpoch. Example: at 10:30, with 10:00–11:00 and
        // 11:00–12:00 in the list, the first is current, and the second is next because its start
        // equals the current end.
        val sorted = programmes.orEmpty().sortedBy { it.startEpoch }
        val current = sorted.firstOrNull { now >= it.startEpoch && now < it.endEpoch }
        val next = sorted.firstOrNull { it.startEpoch >= (current?.endEpoch ?: now) }
        return current to next
    }

    /**
     * Times are stored in seconds, so they are multiplied by 1000 for Date. A null programme gives
     * null, and listOfNotNull callers drop it.
     */
    private fun programmeLine(label: String, programme: TvProgramme?) =
        programme?.let { "$label  ${clock.format(Date(it.startEpoch * 1000))}  ${it.name}" }

    /** Row children: 0 the channel cell (number and name), 1 the programme cell (now and next). */
    fun bindEpgRow(row: LinearLayout, channel: TvChannel, position: Int) {
        // The cells are built once, on the first bind of an empty row, and reused when the row is
        // recycled. The 0.9 and 1.1 weights give the channel cell 45 % and the programme cell 55 %
        // of the width.
        if (row.childCount == 0) {
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), 0, dp(8), 0)
                addView(text("", 12, false).apply { setTextColor(muted) }, LinearLayout.LayoutParams(dp(30), MATCH_PARENT))
                addView(text("", 14, true).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            }, LinearLayout.LayoutParams(0, MATCH_PARENT, 0.9f).apply { rightMargin = dp(4) })
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), 0, dp(6), 0)
                addView(text("", 12, false).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                addView(text("", 11, false).apply { maxLines = 1; setTextColor(muted); ellipsize = android.text.TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1.1f))
        }
        // The number shown is the provider's number when positive; otherwise the 1-based position,
        // so number 0 at position 4 shows "5".
        val cell = row.getChildAt(0) as LinearLayout
        (cell.getChildAt(0) as TextView).text = (if (channel.number > 0) channel.number else position + 1).toString()
        (cell.getChildAt(1) as TextView).text = channel.title
        cell.background = epgChannelBackground(row.isFocused, position % 2 == 0, isTunedChannel(channel))
        // With no programme airing, the now line tells "No guide information" (fetched, nothing
        // current) apart from "Loading guide…" (not fetched yet).
        val (current, next) = nowAndNext(epgLoaded[channel.id])
        val programmes = row.getChildAt(1) as LinearLayout
        (programmes.getChildAt(0) as TextView).text = programmeLine("Now", current) ?: if (channel.id in epgLoaded) "No guide information" else "Loading guide…"
        (programmes.getChildAt(1) as TextView).text = programmeLine("Next", next).orEmpty()
        updateEpgRowSelection(row, row.isFocused)
    }

    fun updateEpgRowSelection(row: LinearLayout, focused: Boolean) {
        // A row not yet filled by bindEpgRow has no programme cell, and then nothing is changed.
        val programmes = row.getChildAt(1) as? LinearLayout ?: return
        programmes.background = if (focused) shape(Color.rgb(30, 48, 72), 6) else null
        (programmes.getChildAt(0) as? TextView)?.setTextColor(if (focused) Color.WHITE else Color.rgb(214, 225, 240))
    }

    /** Shows the focused channel's guide; with Live TV preview unlocked it also plays it muted. */
    fun updatePreviewPanel(position: Int) {
        // The preview views exist only after showBrowser.
        if (!::previewTitle.isInitialized) return
        val channel = visibleChannels().getOrNull(position) ?: return
        val (current, next) = nowAndNext(epgLoaded[channel.id])
        previewTitle.text = channel.title
        // Up to three lines: now, next and the current programme's description when it is not
        // blank.
        previewNow.text = listOfNotNull(programmeLine("Now", current), programmeLine("Next", next), current?.description?.takeIf { it.isNotBlank() }).joinToString("\n")
        // Without the preview feature only the text is updated, and no stream is opened.
        if (!access.allows(LfxPremiumFeature.LIVE_PREVIEW)) {
            previewNote.text = "OK to watch · Live preview with LFX Premium"
            return
        }
        previewNote.text = "OK to watch full screen"
        val profile = activePlaylist ?: return
        // The earlier pending preview is cancelled, so moving quickly through rows opens only the
        // channel that keeps focus.
        previewJob?.cancel()
        previewJob = lifecycleScope.launch {
            // Waits for focus to settle before a stream is opened.
            delay(600)
            // If no stream URL can be built, the current preview is left as it is.
            val url = runCatching { XtreamClient(profile.credentials).streamUrl(channel, "ts") }.getOrNull() ?: return@launch
            releasePreview()
            // The new player is muted and registered with PlaybackRegistry; releasePreview undoes
            // both.
            previewPlayer = createLivePlayer(this@NativeTvNavigationActivity, url, "ts").also {
                it.volume = 0f
                PlaybackRegistry.register(it)
                previewView.player = it
            }
        }
    }

    private fun releasePreview() {
        // Can be called with nothing playing. previewView is lateinit and set only in showBrowser,
        // hence the check before clearing it.
        previewJob?.cancel()
        previewPlayer?.let { PlaybackRegistry.unregister(it); it.release() }
        previewPlayer = null
        if (::previewView.isInitialized) previewView.player = null
    }

    // ── Overlays: full-screen playback, timeline, gates ─────────────────────────

    internal fun showOverlay(view: View) {
        // The overlay holds one view at a time; opening another replaces the previous one.
        detailsOverlay.removeAllViews()
        detailsOverlay.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        detailsOverlay.visibility = View.VISIBLE
        // Brought to the front so it covers the browser, and its view takes focus for the D-pad.
        detailsOverlay.bringToFront()
        view.requestFocus()
    }

    fun closeOverlay() {
        // Nothing happens when no overlay is shown.
        if (detailsOverlay.childCount == 0 && detailsOverlay.visibility != View.VISIBLE) return
        // When returnToSettings returns true, the overlay is left open.
        if (returnToSettings()) return
        detailsOverlay.removeAllViews()
        detailsOverlay.visibility = View.GONE
        // The guide is rebound (the tuned row may have changed during playback) and takes focus
        // again.
        if (::guideList.isInitialized) { guideList.adapter?.notifyDataSetChanged(); focusGuide() }
    }

    /**
     * Wraps Compose content in a ComposeView so it can be placed into detailsOverlay.
     */
    internal fun compose(content: @androidx.compose.runtime.Composable () -> Unit) = ComposeView(this).apply { setContent(content) }

    /**
     * Dismissing the gate closes it; the upgrade action opens the premium screen in its place.
     */
    fun showGate(feature: LfxPremiumFeature): Unit = showOverlay(LfxPremiumGateView(this, feature, { closeOverlay() }, { showPremium() }))

    /**
     * The first action rebuilds LfxPlayBilling on each press and reopens this screen through its
     * callback. The second refreshes the account in the background and ignores any failure.
     */
    fun showPremium(): Unit = showOverlay(LfxPremiumView(this, { LfxPlayBilling(this, accountSync) { showPremium() }.refresh() }, { lifecycleScope.launch { runCatching { accountSync.refresh() } } }, { closeOverlay() }, { closeOverlay() }, { showAccountSignIn() }))

    /** The account panel: who is signed in, or how to sign in from the phone app. */
    fun showAccountSignIn(pair: Boolean = true) {
        // The first matching case gives the subtitle. pair matters only when the service is set up
        // and nobody is signed in.
        val subtitle = when {
            LfxAccountApi.baseUrl.isBlank() -> "The account service is not configured in this build."
            accountSync.signedIn -> "Signed in as ${accountSync.email}"
            pair -> "Sign in with your email on the LFX phone app, then refresh here."
            else -> "Not signed in."
        }
        // Refresh and Back are always offered. Sign out appears only when signed in, and the
        // email, rename and activation actions only when the account service URL is set.
        val actions = mutableListOf<Pair<String, () -> Unit>>("Refresh" to { lifecycleScope.launch { refreshAfterSignIn() } })
        if (accountSync.signedIn) actions += "Sign out" to { lifecycleScope.launch { signOutAndShowSignIn() } }
        if (LfxAccountApi.baseUrl.isNotBlank()) actions += if (accountSync.signedIn) "Rename device · ${accountSync.deviceName}" to { renameDevice() } else "Sign in with email" to { signInWithEmail() }
        if (LfxAccountApi.baseUrl.isNotBlank()) actions += "Activation code · Premium" to { showActivation() }
        actions += "Back" to { closeOverlay() }
        showOverlay(LfxSettingsPanel(this, "Account", subtitle, actions, 0, 3) { closeOverlay() })
    }

    /** Plays a channel full screen; the other channels of its list are its up/down neighbours. */
    fun playChannel(channel: TvChannel, profile: SavedPlaylist, channels: List<TvChannel>) {
        // A channel in a locked adult category asks for unlock, then calls this method again with
        // the same arguments.
        if (adultLocked(adultCategoryName(channel))) { guardAdult(adultCategoryName(channel)) { playChannel(channel, profile, channels) }; return }
        // The preview player is released first, so the preview and full-screen playback do not
        // both play.
        releasePreview()
        rememberRecent(channel)
        // Held as Compose state, so changing channel inside the player recomposes it with the new
        // channel instead of opening a new overlay.
        val current = mutableStateOf(channel)
        showOverlay(compose {
            LivePlayerScreen(
                channel = current.value,
                profile = profile,
                allChannels = channels.ifEmpty { listOf(channel) },
                recentChannels = recentChannels.toList(),
                splitChoices = { splitScreenChoices(access.available(profiles), this) },
                splitAllowed = access.allows(LfxPremiumFeature.SPLIT_SCREEN),
                programmesOf = { epgLoaded[it.id].orEmpty() },
                onChannel = { next -> current.value = next; rememberRecent(next) },
                onBack = { closeOverlay() },
            )
        })
    }

    internal fun rememberRecent(channel: TvChannel) {
        // Example: with eight recents, tuning one already present moves it to the front and keeps
        // eight. Tuning a new one puts it first and drops the oldest.
        tunedChannelId = channel.id
        recentChannels.removeAll { it.id == channel.id }
        recentChannels.add(0, channel)
        while (recentChannels.size > 8) recentChannels.removeAt(recentChannels.lastIndex)
    }

    /** The timeline of the active playlist, or of every usable playlist merged. */
    fun showTimeline(unified: Boolean) {
        // All of these are Compose state, so the loader below redraws the open timeline as
        // snapshots and guides arrive.
        val profile = activePlaylist ?: return
        val snapshots = mutableStateMapOf<String, PlaylistSnapshot>()
        val loading = mutableStateListOf<String>()
        // Passed to loadPlaylistSnapshot, which never fetches the playlist with this id.
        val activeId = mutableStateOf(profile.id)
        val guide = mutableStateMapOf<Int, List<TvProgramme>>().apply { putAll(epgLoaded) }
        val favoriteIds = mutableStateListOf<Int>().apply { addAll(favorites.ids(profile.id)) }
        // The active playlist starts from its cached snapshot with the already loaded guides
        // merged in.
        cache.peek(profile.id)?.let { snapshots[profile.id] = it.copy(epg = it.epg + epgLoaded) }
        val sources = if (unified) access.available(profiles) else listOf(profile)
        showOverlay(compose {
            if (unified) {
                // A playlist without a snapshot yet is left out of the merge and appears once its
                // load finishes.
                val rows = UnifiedGuideIndex.merge(sources.mapNotNull { source ->
                    val snapshot = snapshots[source.id] ?: return@mapNotNull null
                    UnifiedPlaylistSource(source.id, source.name, snapshot.channels, snapshot.epg, favorites.ids(source.id).toSet(), categoryPreferences.hidden(source.id, "live"), emptySet())
                })
                UnifiedLiveTimeline(rows, profile.id, channelData.firstOrNull { it.id == tunedChannelId }, loading.isNotEmpty(), { entry ->
                    val source = sources.first { it.id == entry.playlistId }
                    playChannel(entry.channel, source, rows.filter { it.playlistId == source.id }.map { it.channel })
                }, { entry -> sources.first { it.id == entry.playlistId }.credentials }, { entry -> toggleFavorite(sources.first { it.id == entry.playlistId }, entry.channel) }, { closeOverlay() })
            } else {
                // The single guide uses the current category, or all channels when that is empty.
                // After a star is toggled, favoriteIds is reloaded from the store so the stars
                // redraw.
                LiveTimeline(visibleChannels().ifEmpty { channelData }, channelData.firstOrNull { it.id == tunedChannelId }, guide, favoriteIds, profile.credentials, { playChannel(it, profile, visibleChannels().ifEmpty { channelData }) }, { id ->
                    channelData.firstOrNull { it.id == id }?.let { channel ->
                        if (toggleFavorite(profile, channel)) { favoriteIds.clear(); favoriteIds.addAll(favorites.ids(profile.id)) }
                    }
                }, { closeOverlay() })
            }
        })
        lifecycleScope.launch {
            // Playlists load one after another. Guides are then fetched for up to 30 channels of
            // each; for the active playlist, channels whose guide is already known are skipped.
            sources.forEach { source ->
                loadPlaylistSnapshot(epgGate, cache, source, snapshots, loading, activeId)
                val channels = snapshots[source.id]?.channels.orEmpty().filter { source.id != profile.id || it.id !in guide }.take(30)
                val loaded = fetchGuides(source, channels)
                // Only the active playlist's guides go into epgLoaded; the others stay in their
                // snapshot.
                if (source.id == profile.id) { guide.putAll(loaded); epgLoaded.putAll(loaded) }
                snapshots[source.id]?.let { snapshots[source.id] = it.copy(epg = it.epg + loaded) }
            }
        }
    }

    /** Starring is a Favourites feature: without it the gate opens instead. Returns true when toggled. */
    internal fun toggleFavorite(profile: SavedPlaylist, channel: TvChannel): Boolean {
        // Without the Favourites feature the gate opens and false tells the caller to leave its
        // stars as they are.
        if (!access.allows(LfxPremiumFeature.FAVORITES)) { showGate(LfxPremiumFeature.FAVORITES); return false }
        favorites.toggle(profile.id, channel)
        return true
    }

    // ── Favorites ───────────────────────────────────────────────────────────────

    /** Starred channels of every playlist, each row with its now/next from that playlist's guide. */
    fun loadFavorites() {
        // Sets the section itself, because accountSync also calls this method.
        section = 5
        favoriteEntries = favorites.entries().mapNotNull { favorite ->
            val profile = profiles.firstOrNull { it.id == favorite.playlistId } ?: return@mapNotNull null
            // A favourite is dropped when its playlist is gone, or when it carries no channel and
            // the cached channels of its playlist do not have its id.
            val channel = favorite.channel ?: cache.peek(profile.id)?.channels?.firstOrNull { it.id == favorite.channelId } ?: return@mapNotNull null
            LiveEntry(profile, channel)
        }
        browserCategories = listOf(BrowserCategory(null, "All favorites"))
        categoryItems = browserCategories.map { it.name }
        fun lines() = favoriteEntries.map { entry ->
            val (current, next) = nowAndNext(favoriteGuide[entry.profile.id to entry.channel.id])
            listOfNotNull("★ ${entry.channel.title}  ·  ${entry.profile.name}", programmeLine("Now", current), programmeLine("Next", next)).joinToString("   ")
        }
        // Rows first show the cached guide from favoriteGuide, and the fetch below then updates
        // them.
        guideItems = if (favoriteEntries.isEmpty()) emptyList() else lines()
        refreshRows()
        lifecycleScope.launch {
            // Each favourite's guide is fetched in parallel. A failure gives an empty list instead
            // of stopping the others.
            favoriteEntries.map { entry -> async { (entry.profile.id to entry.channel.id) to runCatching { fetchFavoriteEpg(entry) }.getOrDefault(emptyList()) } }.awaitAll().forEach { (key, programmes) -> favoriteGuide[key] = programmes }
            // Rows are rebuilt only if Favourites is still the section on screen.
            if (section == 5) { guideItems = lines(); refreshRows() }
        }
    }

    // ── Movies and series ───────────────────────────────────────────────────────

    fun vodSource(item: VodTitle): SavedPlaylist? = activePlaylist

    /**
     * True only when the latest watch entry is marked completed; no entry counts as unwatched.
     */
    fun isTitleWatched(playlistId: String, item: VodTitle): Boolean = watchStore.latest(playlistId, item)?.completed == true

    /**
     * Null when no titles are cached for this kind. Otherwise true when at least one title is
     * outside the hidden categories.
     */
    fun selectVodPlaylistCached(kind: String, profile: SavedPlaylist): Boolean? =
        vodLibrary.peekTitles(profile, kind)?.let { titles -> val hidden = categoryPreferences.hidden(profile.id, kind); titles.any { it.categoryId !in hidden } }

    fun loadVodSection() {
        val profile = activePlaylist ?: return
        val kind = if (section == 1) "movie" else "series"
        // Example: two quick calls take numbers 1 and 2. When call 1 finishes, the serial is 2, so
        // its results are dropped.
        val request = ++vodRequestSerial
        posterMode = true
        visibleVod = emptyList()
        guideItems = listOf("Loading…")
        refreshRows()
        lifecycleScope.launch {
            try {
                val hidden = categoryPreferences.hidden(profile.id, kind)
                val groups = vodLibrary.categories(profile, kind).filter { it.id !in hidden }
                val titles = vodLibrary.titles(profile, kind).filter { it.categoryId !in hidden }
                if (request != vodRequestSerial) return@launch
                // Movies get three header rows (continue, search, sort) and series two, so "All"
                // sits at index 3 or 2. Provider categories follow, without hidden ones.
                browserCategories = listOfNotNull(BrowserCategory(CONTINUE, "Continue watching", true), BrowserCategory(SEARCH, "Search library", true), if (kind == "movie") BrowserCategory(SORT, "Sort: ${movieSort().label}", true) else null) +
                    BrowserCategory(null, "All") + groups.map { BrowserCategory(it.id, it.name) }
                categoryItems = browserCategories.map { it.name }
                // A header row, or a position past the end, selects no category, so all titles are
                // shown.
                val chosen = browserCategories.getOrNull(lastCategoryPosition)?.takeUnless { it.header }?.id
                visibleVod = movieSort().arrange(titles.filter { chosen == null || it.categoryId == chosen })
                // The playlist is remembered as the source of this kind of library.
                uiPrefs.edit().putString("vod_source_$kind", profile.id).apply()
                guideItems = visibleVod.map { it.name }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                guideItems = listOf(providerError(e))
            }
            // Runs after a failure as well, but not after a stale request's early return.
            refreshRows()
        }
    }

    // ── Sports ──────────────────────────────────────────────────────────────────

    fun applyPreparedSportsIndex(prepared: PreparedSportsGuide) {
        // The guide rows and activateItem index into these fixtures by position.
        sportsEvents = prepared.fixtures
    }

    fun updateSportsResults() {
        val profile = activePlaylist ?: return
        // Without a cached snapshot of the active playlist, the sports rows are left as they are.
        val snapshot = cache.peek(profile.id) ?: return
        // Prepared once per playlist id and reused on later visits.
        val prepared = preparedSportsGuides[profile.id] ?: prepareGuideForScan(profile.id, snapshot).also { preparedSportsGuides[profile.id] = it }
        applyPreparedSportsIndex(prepared)
        // The second row is a header that opens the sports guide through chooseCategory.
        browserCategories = listOf(BrowserCategory(null, "All sports"), BrowserCategory(GUIDE, "Sports Guide", true))
        categoryItems = browserCategories.map { it.name }
        guideItems = sportsEvents.map { it.title }
        refreshRows()
    }

    fun recordSportsScan(id: String) {
        // One timestamp per id, stored under a key made from the id.
        sportsCachePrefs.edit().putLong("scanned_at_$id", System.currentTimeMillis()).apply()
    }

    /** Card children (RowAdapter): 0 league, 1 title, 2 score line, 3 note, 4 buttons. */
    fun bindSportsHubRow(card: LinearLayout, position: Int) {
        // The view children are set by position. Child 4, the buttons, is not changed here.
        val event = sportsEvents.getOrNull(position) ?: return
        (card.getChildAt(0) as TextView).text = listOf(event.sport, event.league).filter { it.isNotBlank() }.joinToString("  /  ").uppercase()
        (card.getChildAt(1) as TextView).text = if (event.hasTeams) "${event.homeTeam}  v  ${event.awayTeam}" else event.title
        val score = card.getChildAt(2) as LinearLayout
        // The score line is cleared and refilled on each bind, so a recycled card does not keep
        // the previous event.
        score.removeAllViews()
        // A live event shows a red marker; otherwise the start time, converted from epoch seconds.
        score.addView(text(if (event.isLive) "● LIVE" else clock.format(Date(event.startEpoch * 1000)), 20, true).apply { setTextColor(if (event.isLive) Color.rgb(255, 94, 94) else accent) })
        (card.getChildAt(3) as TextView).text = event.channels.joinToString(" · ") { it.title }
    }

    /**
     * The first six constants are ids of header rows and compared in chooseCategory. RAIL pairs
     * each rail label with the target that openSection receives.
     */
    companion object {
        private const val TIMELINE = "timeline"
        private const val UNIFIED = "unified"
        private const val CONTINUE = "continue"
        private const val SEARCH = "search"
        private const val SORT = "sort"
        private const val GUIDE = "sports_guide"
        private val RAIL = listOf("Live TV" to 0, "Movies" to 1, "Series" to 2, "Sports" to 4, "Recordings" to 3, "Favorites" to 5, "Settings" to 6, "Search" to 7)
    }
}
