/*
 * Builds three phone Compose screens that all read and drive one shared PhoneLfx: a settings menu,
 * a playlist list with a removal confirmation dialog, and an add-or-edit connection form. The menu
 * and list change pages by calling lfx.navigate with a page name, sometimes after setting
 * lfx.profile and related fields so the next page opens on a chosen playlist. The form copies
 * lfx.editingPlaylist into local state keyed on its id. It sends the edited values back through
 * lfx.addPlaylist when editingPlaylist is null, and through lfx.commitPlaylistEdit otherwise.
 * lfx.playlistSaving and lfx.busy block input and submission while a save is running.
 */
package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Menu screen with no state of its own. Each button calls lfx.navigate with a fixed page name
 * ("playlists", "account", "premium" or "welcome"). The column scrolls vertically, so content
 * taller than the screen stays reachable.
 */
@Composable
internal fun PhoneSettings(lfx: PhoneLfx) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        PhoneText("Settings", 26, bold = true)

        PhoneText("PLAYLISTS", 11, color = PhoneMuted, modifier = Modifier.padding(top = 24.dp, bottom = 10.dp))
        // Remembered per lfx, so the click lambda stays the same object across recompositions.
        val openPlaylists = remember(lfx) { { lfx.navigate("playlists"); Unit } }
        PhoneButton("Manage playlists", modifier = Modifier.fillMaxWidth(), onClick = openPlaylists)
        PhoneText(
            "Edit connection details, refresh channels and organise your playlists.",
            12,
            color = PhoneMuted,
            modifier = Modifier.padding(top = 10.dp)
        )

        PhoneText("ACCOUNT", 11, color = PhoneMuted, modifier = Modifier.padding(top = 26.dp, bottom = 10.dp))
        // The trailing Unit gives the lambda a Unit result whatever navigate returns, which
        // matches the onClick type. The same pattern is used for the premium and welcome buttons.
        val openAccount = remember(lfx) { { lfx.navigate("account"); Unit } }
        PhoneButton("Account & favourites sync", modifier = Modifier.fillMaxWidth(), onClick = openAccount)
        val openPremium = remember(lfx) { { lfx.navigate("premium"); Unit } }
        PhoneButton(
            "Premium & purchases",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            onClick = openPremium
        )

        val openWelcome = remember(lfx) { { lfx.navigate("welcome"); Unit } }
        PhoneButton(
            "Welcome screen",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            onClick = openWelcome
        )

        PhoneText(
            "LFX Player · 1.5.8.54",
            12,
            color = PhoneMuted,
            modifier = Modifier.padding(top = 28.dp, bottom = 20.dp)
        )
    }
}

// ── Manage playlists ────────────────────────────────────────────────────────
@Composable
internal fun PhonePlaylistSettings(lfx: PhoneLfx) {
    // Holds the playlist waiting for confirmation; null means no dialog is shown. Because it is
    // held with remember rather than rememberSaveable, a configuration change resets it to null.
    var removing by remember { mutableStateOf<SavedPlaylist?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        PhoneText("Playlists", 26, bold = true)
        // Calls openPlaylistEditor without a profile, unlike the Edit button below, which passes
        // the card's profile.
        val addPlaylist = remember(lfx) { { lfx.openPlaylistEditor() } }
        PhoneButton(
            "+ Add playlist",
            true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp, bottom = 14.dp),
            onClick = addPlaylist
        )

        // Only adds a hint. The loop below still runs and draws nothing when the list is empty.
        if (lfx.profiles.isEmpty()) {
            PhoneText("Add an Xtream Codes or M3U playlist to get started.", 14, color = PhoneMuted)
        }
        // key(profile.id) ties each card's remembered lambdas to its own playlist. Reordering or
        // removing entries therefore does not hand one card's state to another card.
        lfx.profiles.forEachIndexed { index, profile ->
            key(profile.id) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 14.dp)
                        .background(PhoneCard, RoundedCornerShape(14.dp))
                        .padding(16.dp)
                ) {
                    PhoneText(profile.name, 19, bold = true)
                    // Only the m3u flag picks the label, so any credentials without that flag are
                    // shown as the other type.
                    val type = if (profile.credentials.m3u) "M3U" else "Xtream Codes"
                    // Compares ids, not object identity, so the match holds even when lfx.profile
                    // is a different object with the same id.
                    val selected = if (lfx.profile?.id == profile.id) " · Selected" else ""
                    PhoneText("$type$selected", 12, color = PhoneMuted, modifier = Modifier.padding(top = 5.dp, bottom = 10.dp))
                    // Reads the stored subscription for this profile id. If there is one, a label
                    // line is added; null adds nothing.
                    XtreamSubscriptionStore(lfx.activity).read(profile.id)?.let {
                        PhoneText(it.label(), 12, color = PhoneMuted, modifier = Modifier.padding(bottom = 10.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keyed on lfx and profile. When a profile object is replaced, this builds
                        // a new lambda that holds the current object.
                        val edit = remember(lfx, profile) { { lfx.openPlaylistEditor(profile) } }
                        PhoneButton("Edit playlist", true, Modifier.weight(1f), edit)
                        // lfx.profile is set before navigating, so the live page opens on this
                        // playlist.
                        val open = remember(lfx, profile) { { lfx.profile = profile; lfx.navigate("live"); Unit } }
                        PhoneButton("Open", modifier = Modifier.weight(1f), onClick = open)
                    }
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sets the page directly, clears the group and search query, then calls
                        // lfx.load(true) for this playlist.
                        val update = remember(lfx, profile) {
                            { lfx.profile = profile; lfx.page = "live"; lfx.group = ""; lfx.query = ""; lfx.load(true) }
                        }
                        PhoneButton("Update", modifier = Modifier.weight(1f), onClick = update)
                        // Hidden on the first card (index 0), because that playlist is already at
                        // the top. That card's second row then holds only Update.
                        if (index > 0) {
                            val moveToTop = remember(lfx, profile) { { lfx.movePlaylistToTop(profile) } }
                            PhoneButton("Move to top", modifier = Modifier.weight(1f), onClick = moveToTop)
                        }
                    }
                    // Only sets removing. The actual removal waits for the dialog's confirm
                    // button.
                    val remove = remember(profile) { { removing = profile } }
                    PhoneButton(
                        "Remove playlist",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        onClick = remove
                    )
                }
            }
        }
    }

    // The dialog exists only while removing is non-null. Keep and dismiss both just reset removing
    // to null and leave the playlist untouched.
    removing?.let { playlist ->
        val dismiss = remember { { removing = null } }
        // With default dialog properties, onDismissRequest fires on a back press or a tap outside
        // the dialog.
        Dialog(onDismissRequest = dismiss) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(PhoneBg, RoundedCornerShape(16.dp))
                    .padding(22.dp)
            ) {
                PhoneText("Remove ${playlist.name}?", 20, bold = true)
                PhoneText(
                    "This removes the saved playlist from this device. It does not cancel your provider subscription.",
                    13,
                    color = PhoneMuted,
                    modifier = Modifier.padding(vertical = 16.dp)
                )
                val keep = remember { { removing = null } }
                PhoneButton("Keep playlist", true, modifier = Modifier.fillMaxWidth(), onClick = keep)
                // Clearing removing after lfx.removePlaylist closes the dialog.
                val removeFromDevice = remember(lfx, playlist) { { lfx.removePlaylist(playlist); removing = null } }
                PhoneButton(
                    "Remove from device",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    onClick = removeFromDevice
                )
            }
        }
    }
}

// ── Connection ──────────────────────────────────────────────────────────────
@Composable
internal fun PhoneConnection(lfx: PhoneLfx) {
    // A null editingPlaylist puts the form in add mode; a non-null one makes the form edit that
    // playlist.
    val editing = lfx.editingPlaylist
    val id = editing?.id
    // Each field's state is remembered per playlist id. Switching to another playlist, or to add
    // mode where id is null, rebuilds the fields from the new source; for example, add mode starts
    // every text field as an empty string through orEmpty. While the id stays the same, the user's
    // edits are kept even if the editingPlaylist object changes.
    val name = remember(id) { mutableStateOf(editing?.name.orEmpty()) }
    val server = remember(id) { mutableStateOf(editing?.credentials?.server.orEmpty()) }
    val username = remember(id) { mutableStateOf(editing?.credentials?.username.orEmpty()) }
    val password = remember(id) { mutableStateOf(editing?.credentials?.password.orEmpty()) }
    // An existing playlist keeps its stored type; a new one starts from lfx.newPlaylistM3u.
    val m3u = remember(id) { mutableStateOf(editing?.credentials?.m3u ?: lfx.newPlaylistM3u) }
    // Resets to hidden whenever the id changes, so each playlist opens with its password masked.
    val showPassword = remember(id) { mutableStateOf(false) }
    // imePadding keeps the focused fields above the on-screen keyboard inside the scrolling
    // column.
    Column(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .imePadding()
        .padding(20.dp)) {
        PhoneText(if (editing == null) "Add playlist" else "Edit playlist", 26, bold = true)
        PhoneText(
            "Your connection details are encrypted on this device.",
            12,
            color = PhoneMuted,
            modifier = Modifier.padding(vertical = 14.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While lfx.playlistSaving is true, every field and the type toggle ignore input, so the
            // values being saved cannot change underneath the save.
            val xtream = remember(lfx, m3u) { { if (!lfx.playlistSaving) m3u.value = false; Unit } }
            // This button gets !m3u.value and the next one gets m3u.value, so the two type buttons
            // always receive opposite values.
            PhoneButton("Xtream Codes", !m3u.value, onClick = xtream)
            val m3uLink = remember(lfx, m3u) { { if (!lfx.playlistSaving) m3u.value = true; Unit } }
            PhoneButton("M3U link", m3u.value, onClick = m3uLink)
        }
        Spacer(Modifier.height(22.dp))
        val updateName = remember(lfx, name) { { value: String -> if (!lfx.playlistSaving) name.value = value; Unit } }
        PhoneInput(name.value, "Playlist name", onChange = updateName)
        val updateServer = remember(lfx, server) { { value: String -> if (!lfx.playlistSaving) server.value = value; Unit } }
        // One server field serves both types and only its label changes, so typed text carries
        // over when the type is toggled.
        PhoneInput(server.value, if (m3u.value) "M3U playlist URL" else "Server URL", onChange = updateServer)
        // In M3U mode the username and password fields are hidden, but their state is kept. The
        // save action passes both values in either mode.
        if (!m3u.value) {
            val updateUsername = remember(lfx, username) { { value: String -> if (!lfx.playlistSaving) username.value = value; Unit } }
            PhoneInput(username.value, "Provider username", onChange = updateUsername)
            val updatePassword = remember(lfx, password) { { value: String -> if (!lfx.playlistSaving) password.value = value; Unit } }
            // When showPassword is true the password is passed with password = false and shown as plain
            // text, so the button then offers "Hide password".
            PhoneInput(password.value, "Provider password", password = !showPassword.value, onChange = updatePassword)
            // This toggle is not gated by playlistSaving; it only changes how the password is
            // displayed, not the values being saved.
            PhoneButton(
                if (showPassword.value) "Hide password" else "Show password",
                modifier = Modifier.padding(bottom = 18.dp),
                onClick = { showPassword.value = !showPassword.value }
            )
        }
        // Either flag shows "Saving…". Otherwise the label follows the mode; for example, a
        // non-null editing with both flags false gives "Save changes".
        val saveText = if (lfx.playlistSaving || lfx.busy) "Saving…" else if (editing != null) "Save changes" else "Connect playlist"
        // Keyed on editing and each field state, so the click always saves into the playlist
        // currently open. Clicks during a save or while lfx.busy do nothing, which prevents a double
        // submit.
        val save = remember(lfx, editing, name, server, username, password, m3u) {
            {
                if (!lfx.playlistSaving && !lfx.busy) {
                    // Field values are read at click time through the State objects, so the latest
                    // input is sent rather than the values present when the lambda was built.
                    if (editing == null) lfx.addPlaylist(name.value, server.value, username.value, password.value, m3u.value)
                    else lfx.commitPlaylistEdit(name.value, server.value, username.value, password.value, m3u.value)
                }
                Unit
            }
        }
        PhoneButton(saveText, true, modifier = Modifier.fillMaxWidth(), onClick = save)
        // Cancel is ignored only while lfx.playlistSaving; lfx.busy alone does not block it.
        val cancel = remember(lfx) { { if (!lfx.playlistSaving) lfx.back() } }
        PhoneButton("Cancel", modifier = Modifier.fillMaxWidth().padding(top = 10.dp), onClick = cancel)
    }
}
