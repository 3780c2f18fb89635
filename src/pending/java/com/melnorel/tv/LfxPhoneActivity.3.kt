package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

private val PhoneBg = Color(0xFF0B101A)
private val PhoneMuted = Color(0xFFA2AABD)

// Main library screen of the phone layout: the header, the search field, group chips,
// and the grid or list of titles and channels.
@Composable
private fun PhoneLibrary(lfx: PhoneLfx) {
    // Read here so it can key the remember below, which re-filters the list when favourites change
    // even if the entries list compares equal.
    val favVersion = lfx.favVersion
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            PhoneText(
                when (lfx.page) { "series" -> "Series"; "movie" -> "Movies"; "favourites" -> "Favourites"; else -> "Live TV" },
                27,
                bold = true
            )
            Spacer(Modifier.weight(1f))
            if (lfx.profiles.isNotEmpty()) {
                PhoneButton(lfx.profile?.name ?: "Playlists", false, Modifier.widthIn(max = 180.dp)) { lfx.choosePlaylist = true }
            }
        }
        Spacer(Modifier.height(15.dp))
        if (lfx.profiles.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(vertical = 25.dp)) {
                // First-run prompt to add a playlist.
                PhoneText("Your media. Your way.", 23, bold = true)
                PhoneText("Add your own Xtream Codes or M3U playlist to start watching. LFX does not supply channels or subscriptions.", 15, PhoneMuted, modifier = Modifier.padding(vertical = 18.dp))
                PhoneButton("Add your playlist", true, Modifier.fillMaxWidth()) { lfx.openPlaylistEditor() }
            }
            // Search, chips and lists need a playlist, so nothing more is drawn here.
            return
        }
        PhoneInput(lfx.query, "Search ${if (lfx.page == "favourites") "favourites" else "titles or channels"}") { lfx.query = it }
        if (lfx.page != "favourites") {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A blank group means "All" and disables category filtering.
                PhoneButton("All", lfx.group.isBlank()) { lfx.group = "" }
                // Chips for categories hidden in this playlist and page are left out. With no
                // playlist selected, the id is an empty string.
                lfx.groups.filter { lfx.visibility.enabled(lfx.profile?.id.orEmpty(), lfx.page, it.id) }.forEach {
                    PhoneButton(it.name, lfx.group == it.id) { lfx.group = it.id }
                }
            }
        }
        if (lfx.busy) PhoneText("Loading your library…", 13, PhoneMuted, modifier = Modifier.padding(vertical = 10.dp))
        if (lfx.page == "movie" || lfx.page == "series") {
            // Recomputed only when one of these keys changes. A blank group matches every
            // category, matching ignores case, and an empty query matches every title.
            val titles = remember(lfx.titles, lfx.query, lfx.group, lfx.librarySort, lfx.page) {
                val visibility = lfx.visibility
                val profile = lfx.profile?.id.orEmpty()
                lfx.librarySort.arrange(lfx.titles.filter { (lfx.group.isBlank() || it.categoryId == lfx.group) && it.name.contains(lfx.query, true) && visibility.enabled(profile, lfx.page, it.categoryId) })
            }
            var showSort by remember { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                PhoneText("${titles.size} titles", 12, PhoneMuted)
                PhoneButton("Sort · ${lfx.librarySort.label}") { showSort = true }
            }
            if (showSort) Dialog(onDismissRequest = { showSort = false }) {
                Column(Modifier.fillMaxWidth().background(PhoneBg, RoundedCornerShape(18.dp)).padding(20.dp).verticalScroll(rememberScrollState())) {
                    PhoneText("Sort ${if (lfx.page == "series") "Series" else "Movies"}", 22, bold = true)
                    MovieSort.entries.forEach {
                        // Picking a sort applies it and closes the dialog in one tap.
                        PhoneButton(it.label, lfx.librarySort == it, Modifier.fillMaxWidth().padding(top = 10.dp)) { lfx.chooseLibrarySort(it); showSort = false }
                    }
                    PhoneButton("Cancel", false, Modifier.fillMaxWidth().padding(top = 10.dp)) { showSort = false }
                }
            }
            LazyVerticalGrid(GridCells.Adaptive(115.dp), Modifier.fillMaxSize().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Grid keys must be unique, so kind prefixes the id: kind "movie" with id "12"
                // gives "movie12".
                gridItems(titles, key = { it.kind + it.id }) { LibraryGridItem(it, lfx) }
            }
        } else if (lfx.page == "live") {
            PhonePortraitGuide(lfx)
        } else {
            val entries = if (lfx.page == "favourites") lfx.favorites.entries().mapNotNull { fav ->
                val profile = lfx.profiles.firstOrNull { it.id == fav.playlistId } ?: return@mapNotNull null
                // A stored favourite keeps its own channel; otherwise it is looked up in the
                // loaded channels, but only if it belongs to the selected playlist.
                val channel = fav.channel ?: lfx.channels.firstOrNull { it.id == fav.channelId && profile.id == lfx.profile?.id } ?: return@mapNotNull null
                profile to channel
            } else {
                val visibility = lfx.visibility
                val profile = lfx.profile?.id.orEmpty()
                // With no playlist selected this yields an empty list.
                lfx.channels.filter { (lfx.group.isBlank() || it.categoryId == lfx.group) && visibility.enabled(profile, "live", it.categoryId) }.mapNotNull { channel -> lfx.profile?.let { it to channel } }
            }
            val channels = remember(entries, lfx.query, favVersion) {
                entries.filter { (_, channel) -> channel.title.contains(lfx.query, true) }
            }
            // The empty-state hint is held back while loading, so it does not flash before results
            // arrive.
            if (channels.isEmpty() && !lfx.busy) PhoneText(if (lfx.page == "favourites") "Your shared favourites will appear here. Tap ☆ beside a channel to add one." else "No channels in this view. Try another category or playlist.", 14, PhoneMuted, modifier = Modifier.padding(vertical = 24.dp))
            // The key joins playlist id and channel id, so channel "7" in playlists "a" and "b"
            // gives the distinct keys "a:7" and "b:7".
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(channels, key = { it.first.id + ":" + it.second.id }) { (profile, channel) -> LibraryChannelRow(Pair(profile, channel), lfx) } }
        }
    }
}
