/*
 * The TV app's settings: the dashboard of cards laid over the browser and the page each card opens.
 * Back from a page returns to the card it was opened from; Back from the dashboard closes it.
 */
package com.melnorel.tv

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import java.util.WeakHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Each activity's open settings dashboard, kept while a card's page is showing so returnToSettings
 * can put it back; the weak keys let an entry go once its activity is no longer referenced
 * elsewhere.
 */
private val dashboards = WeakHashMap<NativeTvNavigationActivity, LfxSettingsDashboard>()
/**
 * The id of the card last opened on each activity's dashboard. The wrapped card actions in
 * showSettings write it, and it is read when a page closes so that card takes focus again.
 */
private val openedCards = WeakHashMap<NativeTvNavigationActivity, String>()

internal fun NativeTvNavigationActivity.showSettings() {
    val actions = listOf(
        LfxSettingsAction("playlists", "▤", "Playlists", "Add, switch, update, order or remove your playlists") { showPlaylistSettings() },
        LfxSettingsAction("categories", "☰", "Categories", "Choose which categories the browser shows") { showCategorySettings() },
        LfxSettingsAction("appearance", "◐", "Appearance", "Accent colour") { showThemeSettings() },
        LfxSettingsAction("parental", "⚿", "Parental controls", "A PIN for adult categories") { showParentalSettings() },
        LfxSettingsAction("guide", "▦", "TV guide", "External XMLTV, manual mapping, guide health") { showGuideSettings() },
        LfxSettingsAction("account", "◉", "Account", "Sign in, device name, activation code") { showAccountSignIn() },
        LfxSettingsAction("premium", "★", "Premium", "Your licence and purchase") { showPremium() },
        LfxSettingsAction("plans", "✦", "Plans", "Free and Premium compared") { showPlans() },
    )
    // Each card's action is wrapped so it first records the card's id in openedCards and then
    // opens the page; copy keeps the card's other fields as they are.
    val opening = actions.map { card -> card.copy(action = { openedCards[this] = card.id; card.action() }) }
    // The subtitle names the active playlist, for example "Active playlist: Home", or reads "No
    // playlist yet"; the trailing lambda closes the overlay.
    val dashboard = LfxSettingsDashboard(this, accent, activePlaylist?.let { "Active playlist: ${it.name}" } ?: "No playlist yet", opening) { closeOverlay() }
    dashboards[this] = dashboard
    showOverlay(dashboard)
    dashboard.focusCard()
}

/** Called as the overlay closes: a settings page goes back to the dashboard rather than the browser. */
internal fun NativeTvNavigationActivity.returnToSettings(): Boolean {
    // No dashboard means the closing overlay is not part of settings, so false lets the normal
    // close go ahead.
    val dashboard = dashboards[this] ?: return false
    // When the dashboard itself is the overlay's first child, Back was pressed on the dashboard.
    // Its entry is dropped, and false lets the overlay close to the browser.
    if (detailsOverlay.getChildAt(0) === dashboard) { dashboards.remove(this); return false }
    // Otherwise a card's page is closing, so the dashboard is shown again, and true tells the
    // caller the close was handled.
    showOverlay(dashboard)
    // The card whose page is closing takes focus again, not the first one showOverlay gives it.
    dashboard.findViewWithTag<android.view.View>("settings-card-${openedCards[this]}")?.requestFocus() ?: dashboard.focusCard()
    return true
}

/** Closes the settings altogether, back to the browser. */
internal fun NativeTvNavigationActivity.leaveSettings() {
    // Removed before closeOverlay, so returnToSettings, which runs as the overlay closes, finds no
    // dashboard and lets the close reach the browser.
    dashboards.remove(this)
    closeOverlay()
}

// ── Playlists ──────────────────────────────────────────────────────────────────

internal fun NativeTvNavigationActivity.showPlaylistSettings(initial: Int = 1) {
    // Read once, so every line and the Switch label mark the same playlist.
    val active = activePlaylist
    // One numbered line per playlist, with the active one marked, e.g. "1. Home  ·  active"
    // followed by "2. Sports".
    val lines = profiles.mapIndexed { i, p -> "${i + 1}. ${p.name}" + if (p.id == active?.id) "  ·  active" else "" }
    // lateinit because the Update action needs the panel it belongs to, and the panel exists only
    // once its constructor returns.
    lateinit var panel: LfxSettingsPanel
    // In the add dialog item 0 is Xtream Codes and item 1 is M3U, so connectionDialog gets true
    // only for M3U. The trailing Unit makes the action return Unit rather than the shown dialog.
    panel = LfxSettingsPanel(this, "Playlists", lines.joinToString("\n"), listOf(
        "＋ Add playlist · Xtream Codes or M3U" to { AlertDialog.Builder(this).setItems(arrayOf("Xtream Codes — server, username & password", "M3U playlist URL")) { _, k -> connectionDialog(k == 1) }.show(); Unit },
        "Switch playlist · ${active?.name.orEmpty()}" to {
            // A playlist the access policy refuses opens the Premium gate. An allowed one first
            // leaves settings, so the switch lands on the browser, and then switches while keeping
            // the current section.
            pickPlaylist("Switch to") { chosen ->
                if (!access.canUsePlaylist(chosen.id, profiles)) showGate(LfxPremiumFeature.PLAYLISTS) else { leaveSettings(); switchPlaylist(chosen, section) }
            }
        },
        "↻ Update playlist · Live TV, Movies, Series" to { updatePlaylist(panel) },
        "Move up · playlist order" to { pickPlaylist("Move up") { chosen -> reorder(LfxPlaylistOrder.move(profiles, chosen.id, profiles.indexOf(chosen) - 1), 4) } },
        "Sort by name · A to Z" to { reorder(LfxPlaylistOrder.byName(profiles), 5) },
        "Remove playlist · and its saved files" to { pickPlaylist("Remove") { chosen -> confirmRemove(chosen) } },
    ), initial, lines.size) { closeOverlay() }
    showOverlay(panel)
}

/**
 * getOrNull ignores a click whose index is outside profiles, so chosen only ever receives a
 * playlist from the current list.
 */
private fun NativeTvNavigationActivity.pickPlaylist(title: String, chosen: (SavedPlaylist) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setItems(profiles.map { it.name }.toTypedArray()) { _, i -> profiles.getOrNull(i)?.let(chosen) }.show()
}

/**
 * The new order is saved to the vault before the in-memory list changes. The panel is then rebuilt
 * from that order.
 */
private fun NativeTvNavigationActivity.reorder(ordered: List<SavedPlaylist>, initial: Int) {
    vault.save(ordered)
    profiles = ordered
    // initial is the position of the action just used, counting from one like the default 1: 4 for
    // Move up and 5 for Sort by name.
    showPlaylistSettings(initial)
}

/** Live TV first, then Movies, then Series, each step's progress in the panel. */
private fun NativeTvNavigationActivity.updatePlaylist(panel: LfxSettingsPanel) {
    // Without an active playlist, the Update action does nothing.
    val profile = activePlaylist ?: return
    lifecycleScope.launch {
        // Progress text goes straight to the panel's subtitle. Each snapshot the updater hands
        // back is cached under the profile id as it arrives.
        val result = LfxPlaylistUpdater(cache, vodLibrary).update(profile, { panel.subtitleView.text = it }) { snapshot ->
            cache.put(profile.id, snapshot)
            // The browser's data is replaced only if that playlist is still active, because the
            // user can switch playlists while the update runs.
            if (activePlaylist?.id == profile.id) { categoryData = snapshot.categories; channelData = snapshot.channels }
        }
        // The subtitle ends as a summary: a heading, one "✓" line per updated part, and one "✕"
        // line per failed part with its reason, left blank when no reason was recorded.
        panel.subtitleView.text = (listOf("${profile.name} updated") + result.updated.map { "✓ $it" } + result.failed.map { "✕ $it · ${result.reasons[it].orEmpty()}" }).joinToString("\n")
    }
}

private fun NativeTvNavigationActivity.confirmRemove(chosen: SavedPlaylist) {
    // The Back button has no listener, so it only dismisses the dialog and nothing is removed.
    AlertDialog.Builder(this).setTitle("Remove ${chosen.name}?")
        .setMessage("This removes the saved playlist and its cached lists from this device. It does not cancel your provider subscription.")
        .setPositiveButton("Remove") { _, _ -> removePlaylist(chosen) }
        .setNegativeButton("Back", null)
        .show()
}

private fun NativeTvNavigationActivity.removePlaylist(chosen: SavedPlaylist) {
    // The list is filtered and saved first, so the removed playlist leaves both memory and the
    // vault before any cleanup runs.
    profiles = profiles.filterNot { it.id == chosen.id }
    vault.save(profiles)
    LfxExpiryReminders(this).forget(chosen)
    XtreamSubscriptionStore(this).forget(chosen.id)
    cache.forget(chosen.id)
    // File and VOD cache deletion runs in a coroutine, and the screen change below does not wait
    // for it.
    lifecycleScope.launch {
        // An M3U playlist deletes its saved playlist file. Any other playlist has its caches
        // deleted by invoking a DeleteCachesAction.
        if (chosen.credentials.m3u) deleteM3uPlaylistFile(this@removePlaylist, chosen) else DeleteCachesAction(cache, chosen.id, LfxVodCache(this@removePlaylist))()
        vodLibrary.forget(chosen)
    }
    when {
        // With no playlist left, settings close and the welcome screen opens.
        profiles.isEmpty() -> { leaveSettings(); showWelcome() }
        // If the removed playlist was the active one, the app switches to the first playlist the
        // access policy makes available, keeping the section; any other removal just redraws the
        // panel.
        activePlaylist?.id == chosen.id -> { leaveSettings(); switchPlaylist(access.available(profiles).first(), section) }
        else -> showPlaylistSettings()
    }
}

// ── Categories ─────────────────────────────────────────────────────────────────

internal fun NativeTvNavigationActivity.showCategorySettings(initial: Int = 1) {
    // Without an active playlist, the Categories card opens nothing.
    val profile = activePlaylist ?: return
    fun open(kind: String, title: String) {
        // The view starts from the categories already hidden for this playlist and kind. Each
        // toggle is saved at once under the same playlist id and kind.
        val view = LfxCategoryVisibilityView(this, title, categoryPreferences.hidden(profile.id, kind)) { id, hide ->
            categoryPreferences.setHidden(profile.id, kind, id, hide)
            // The browser is redrawn only while the edited playlist is still the active one.
            if (activePlaylist?.id == profile.id) showSection()
        }
        showOverlay(view)
        // The category list is loaded into the view after the view is on screen, so the view
        // appears before its list is filled.
        lifecycleScope.launch { loadCategoryVisibility(view, kind, profile) }
    }
    // The three actions pass "live", "movie" and "series" as the kind under which hidden ids are
    // stored.
    showOverlay(LfxSettingsPanel(this, "Categories", "Hidden categories leave the browser of ${profile.name}.", listOf(
        "Live TV categories · show or hide" to { open("live", "Live TV categories") },
        "Movie categories · show or hide" to { open("movie", "Movie categories") },
        "Series categories · show or hide" to { open("series", "Series categories") },
    ), initial, 2) { closeOverlay() })
}

// ── Appearance and parental lock ───────────────────────────────────────────────

internal fun NativeTvNavigationActivity.showThemeSettings() =
    showOverlay(compose { SettingsScreen { LfxThemeSettings() } })

/**
 * The lambda clears adultUnlocked whenever LfxParentalSettings calls it, so the next adult item
 * asks for the PIN again.
 */
internal fun NativeTvNavigationActivity.showParentalSettings() =
    showOverlay(compose { SettingsScreen { LfxParentalSettings(LfxParent(this)) { adultUnlocked = false } } })

/** Adult categories and channels ask for the parental PIN once per session while the lock is on. */
internal fun NativeTvNavigationActivity.guardAdult(name: String, action: () -> Unit) {
    val parent = LfxParent(this)
    // The action runs at once when the session is already unlocked, the lock is off, or the name
    // is not adult; the PIN is asked for only otherwise.
    if (adultUnlocked || !parent.enabled || !parent.isAdult(name)) { action(); return }
    // On success, adultUnlocked is set before the action runs, so the rest of the session skips
    // the prompt. The last callback only closes the prompt.
    showOverlay(LfxPinPrompt(this, false, { pin ->
        when {
            // The checker returns null to accept the PIN and a message otherwise. The wait message
            // is chosen only after a wrong PIN, and only while retryAfterSeconds is above zero.
            parent.check(pin) -> null
            parent.retryAfterSeconds > 0 -> "Too many wrong PINs. Try again in ${parent.retryAfterSeconds} s."
            else -> "Incorrect PIN"
        }
    }, { adultUnlocked = true; closeOverlay(); action() }, { closeOverlay() }))
}

/**
 * Falls back to the channel's own title when no category in categoryData has its categoryId.
 */
internal fun NativeTvNavigationActivity.adultCategoryName(channel: TvChannel): String =
    categoryData.firstOrNull { it.id == channel.categoryId }?.name ?: channel.title

// ── Premium ────────────────────────────────────────────────────────────────────

internal fun NativeTvNavigationActivity.showPlans() {
    // This is Compose state, so when a callback sets it to "account" or back to empty, the screen
    // recomposes with that request.
    val requested = mutableStateOf("")
    showOverlay(compose { PremiumGateScreen(requested.value, { requested.value = "account" }, { requested.value = "" }, { closeOverlay() }) })
}

// ── Account ────────────────────────────────────────────────────────────────────

/** Email sign-in on the TV: the account server sends a code to the address, which is typed here. */
internal fun NativeTvNavigationActivity.signInWithEmail() {
    // Each press of Next starts a new pairing and requests the code for that new device secret.
    // The first dialog is dismissed only after both calls succeed; a failure stays on the email
    // field.
    ask("Sign in", "Email address", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { email, dialog, input ->
        val secret = accountSync.startPairing().getString("deviceSecret")
        accountSync.requestEmailCode(email, secret)
        dialog.dismiss()
        // The secret from the email step is captured here, so the typed code is checked against
        // the pairing that requested it.
        ask("Enter the sign-in code sent to $email", "6-digit code", InputType.TYPE_CLASS_NUMBER) { code, codeDialog, _ ->
            accountSync.verifyEmailCode(code, secret)
            // An unconfirmed poll throws through error, which ask shows on the code field while
            // keeping the dialog open.
            if (!accountSync.poll(secret)) error("Could not complete sign-in. Request a new code.")
            codeDialog.dismiss()
            refreshAfterSignIn()
        }
    }
}

internal fun NativeTvNavigationActivity.renameDevice() {
    val input = EditText(this).apply { setText(accountSync.deviceName); isSingleLine = true }
    // Save gets a null listener in the builder and its real one below, set after show, so a click
    // does not close the dialog by itself.
    val dialog = AlertDialog.Builder(this).setTitle("Device name").setView(input).setPositiveButton("Save", null).setNegativeButton("Back", null).show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // Both buttons are disabled before the save starts; saveDeviceName is given the dialog and
        // the field to finish with.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
        lifecycleScope.launch { saveDeviceName(this@renameDevice, input.text.toString(), dialog, input) }
    }
}

internal fun NativeTvNavigationActivity.showActivation() =
    showOverlay(LfxActivationView(this, { code, view -> lifecycleScope.launch { redeemActivationCode(code, accountSync.deviceName, view) } }) { showAccountSignIn() })

/** A one-field dialog; a failed step shows its message on the field and leaves the dialog open. */
private fun NativeTvNavigationActivity.ask(title: String, hint: String, type: Int, step: suspend (String, AlertDialog, EditText) -> Unit) {
    val input = EditText(this).apply { this.hint = hint; isSingleLine = true; inputType = type }
    // Next gets no listener in the builder and is wired below after show, which keeps the dialog
    // open when a step fails.
    val dialog = AlertDialog.Builder(this).setTitle(title).setView(input).setPositiveButton("Next", null).setNegativeButton("Back", null).show()
    val next = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    next.setOnClickListener {
        // Next stays disabled until the step finishes, so a second press cannot start the step
        // again while it runs.
        next.isEnabled = false
        lifecycleScope.launch {
            try {
                // The field's text is trimmed, so "  123456 " reaches the step as "123456".
                step(input.text.toString().trim(), dialog, input)
            } catch (e: CancellationException) {
                // Cancellation is rethrown, which ends the coroutine instead of showing the
                // cancellation as an error on the field.
                throw e
            } catch (e: Exception) {
                // The exception's message becomes the field's error, or "Try again." when it has
                // none.
                input.error = e.message ?: "Try again."
            }
            // Reached after success or a caught failure, so Next works again either way.
            next.isEnabled = true
        }
    }
}

// ── Programme search ───────────────────────────────────────────────────────────

internal fun NativeTvNavigationActivity.showProgramSearch() {
    val profile = activePlaylist ?: return
    // channels and guide are captured when the search opens. toMap copies the guide, so later
    // guide loads do not change what this dialog searches.
    val channels = channelData
    val guide = epgLoaded.toMap()
    showOverlay(compose { LfxProgramSearchDialog(channels, guide, { channel -> playChannel(channel, profile, channels) }, { closeOverlay() }) })
}

/**
 * The same test as guardAdult but with no prompt: true only while the session is locked, the
 * parental lock is on, and the name counts as adult.
 */
internal fun NativeTvNavigationActivity.adultLocked(name: String): Boolean =
    !adultUnlocked && LfxParent(this).let { it.enabled && it.isAdult(name) }
