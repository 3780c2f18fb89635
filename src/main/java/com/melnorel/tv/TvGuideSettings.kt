/*
 * The TV guide's settings: an external XMLTV address per playlist, manual mapping of one channel's
 * guide onto another, and the guide's health per channel.
 */
package com.melnorel.tv

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The full-screen frame of the Compose settings pages. */
@Composable
internal fun SettingsScreen(content: @Composable () -> Unit) =
    Box(Modifier.fillMaxSize().background(LfxTheme.background).padding(horizontal = 48.dp, vertical = 28.dp)) { content() }

/**
 * Opens the guide settings panel for the active playlist and does nothing when none is active. The
 * remove action updates the panel's subtitle in place, so the panel stays open.
 */
internal fun NativeTvNavigationActivity.showGuideSettings(initial: Int = 1) {
    val profile = activePlaylist ?: return
    val store = ExternalEpgStore(this)
    // A blank stored address means no external guide is set.
    fun describe() = store.get(profile.id).let { if (it.isBlank()) "No external guide: the provider's guide is used." else "External XMLTV: $it" }
    // lateinit lets the action lambdas refer to the panel they are built into; they only run after
    // the assignment below.
    lateinit var panel: LfxSettingsPanel
    panel = LfxSettingsPanel(this, "TV guide", describe(), listOf(
        "External XMLTV · guide address" to { externalGuideDialog(profile, panel) },
        "Remove external guide · provider only" to { store.remove(profile.id); panel.subtitleView.text = describe() },
        "Manual guide mapping · borrow listings" to { showManualEpg(profile) },
        "Guide health · per channel" to { showEpgHealth(profile) },
    ), initial, 6) { closeOverlay() }
    showOverlay(panel)
}

/** Saves a checked address, then reads it and fills in channels the provider's guide leaves empty. */
private fun NativeTvNavigationActivity.externalGuideDialog(profile: SavedPlaylist, panel: LfxSettingsPanel) {
    val store = ExternalEpgStore(this)
    val input = EditText(this).apply { setText(store.get(profile.id)); hint = "https://…/xmltv.php"; isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
    // The Save listener is set after show(), so a click no longer dismisses the dialog on its own
    // and a rejected address can keep it open.
    val dialog = AlertDialog.Builder(this).setTitle("External XMLTV address").setView(input).setPositiveButton("Save", null).setNegativeButton("Back", null).show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // The address is stored only once validUrl accepts it; its IllegalArgumentException
        // message is shown on the field instead.
        val url = try {
            ExternalEpgRules.validUrl(input.text.toString()).also { store.set(profile.id, it) }
        } catch (e: IllegalArgumentException) {
            input.error = e.message
            return@setOnClickListener
        }
        dialog.dismiss()
        panel.subtitleView.text = "Reading $url…"
        // The read runs in the activity's lifecycle scope; cancellation is rethrown so it is not
        // reported as a failed read, and any other error becomes the subtitle.
        lifecycleScope.launch {
            panel.subtitleView.text = try {
                val supplement = fetchExternalGuide(url, channelData)
                // Only entries that addOnlyMissing returns are merged; example: 120 listed
                // channels of which 30 were missing gives "120 channels listed, 30 filled in".
                val added = ExternalEpgRules.addOnlyMissing(epgLoaded, supplement, System.currentTimeMillis() / 1000)
                epgLoaded.putAll(added)
                "External XMLTV: $url\n${supplement.size} channels listed, ${added.size} filled in"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "External XMLTV: $url\nThe guide could not be read: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }
}

/** Puts the manual mappings of the playlist over the loaded guide. */
internal fun NativeTvNavigationActivity.applyGuideMappings(profile: SavedPlaylist) {
    val store = ManualEpgMappingStore(this)
    // Mapping reads a copy of the loaded guide and the playlist's channel ids, then the result
    // overwrites the loaded entries for the same ids.
    val mapped = ManualEpgRules.apply(epgLoaded.toMap(), store.get(profile.id), store.manualFirst(profile.id), channelData.map { it.id }.toSet(), System.currentTimeMillis() / 1000)
    epgLoaded.putAll(mapped)
}

private fun NativeTvNavigationActivity.showManualEpg(profile: SavedPlaylist) {
    val store = ManualEpgMappingStore(this)
    // State holders let the screen redraw after a mapping is set or cleared; the guide is copied
    // so the screen reads its own map.
    val mappings = mutableStateOf(store.get(profile.id))
    val guide = mutableStateMapOf<Int, List<TvProgramme>>().apply { putAll(epgLoaded) }
    val channels = channelData
    showOverlay(compose {
        SettingsScreen {
            ManualEpgScreen(channels, guide, mappings.value, { target, source ->
                store.put(profile.id, target, source)
                mappings.value = store.get(profile.id)
                applyGuideMappings(profile)
                guide.putAll(epgLoaded)
            }, {
                // Clear empties the stored mappings for this playlist and the shown mapping state.
                store.clear(profile.id)
                mappings.value = emptyMap()
            })
        }
    })
}

@Composable
private fun ManualEpgScreen(channels: List<TvChannel>, guide: Map<Int, List<TvProgramme>>, mappings: Map<Int, Int>, onSet: (Int, Int) -> Unit, onClear: () -> Unit) {
    // Null means the user is picking the channel to map; once set, the list switches to donor
    // channels for it.
    val targetId = remember { mutableStateOf<Int?>(null) }
    val now = System.currentTimeMillis() / 1000
    val lookup = channels.associateBy { it.id }
    val target = targetId.value?.let(lookup::get)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("MANUAL GUIDE MAPPING", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(target?.let { "Choose the channel whose listings ${it.title} should show." } ?: "Choose a channel, then the channel whose listings it should show.", color = TextMuted, fontSize = 13.sp)
        if (target == null) {
            LfxFeatureAction("Clear all mappings", onClear)
            // Rows are ordered by ManualEpgChannelComparator, which is given the mappings, the
            // guide and the current time.
            val ordered = channels.sortedWith(ManualEpgChannelComparator(mappings, guide, now))
            val row = ManualEpgTargetItemContent(ordered, mappings, lookup, guide, now, targetId)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(ordered.size) { row(this, it) } }
        } else {
            // Donors exclude the target itself and any channel whose guide ExternalEpgRules.usable
            // rejects at this moment.
            val donors = channels.filter { it.id != target.id && ExternalEpgRules.usable(guide[it.id], now) }
            val row = ManualEpgDonorItemContent(donors, onSet, target, targetId)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(donors.size) { row(this, it) } }
        }
    }
}

private fun NativeTvNavigationActivity.showEpgHealth(profile: SavedPlaylist) {
    val guide = mutableStateMapOf<Int, List<TvProgramme>>().apply { putAll(epgLoaded) }
    val failed = mutableStateMapOf<Int, Boolean>()
    val channels = channelData
    // Channels are fetched one after another; a success updates both the shown and the loaded
    // guide and clears the failure mark, and a failure only marks that channel.
    val retry: (List<Int>) -> Unit = { ids ->
        lifecycleScope.launch {
            channels.filter { it.id in ids }.forEach { channel ->
                try {
                    val programmes = fetchChannelProgrammes(profile, channel)
                    guide[channel.id] = programmes
                    epgLoaded[channel.id] = programmes
                    failed.remove(channel.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    failed[channel.id] = true
                }
            }
        }
    }
    // The failed map's keys serve as the failure set passed to the screen.
    showOverlay(compose { SettingsScreen { EpgHealthScreen(channels, guide, failed.keys, retry) } })
}

@Composable
private fun EpgHealthScreen(channels: List<TvChannel>, guide: Map<Int, List<TvProgramme>>, failed: Set<Int>, onRetry: (List<Int>) -> Unit) {
    val now = System.currentTimeMillis() / 1000
    val items = channels.map { it to SmartEpg.status(it.id, guide, failed, now) }
    // Every status other than AVAILABLE counts as missing; example: 50 channels with 8 missing
    // reads "42 of 50 channels have current listings".
    val missing = items.filter { it.second != SmartEpg.Status.AVAILABLE }.map { it.first.id }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("GUIDE HEALTH", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("${items.size - missing.size} of ${items.size} channels have current listings", color = TextMuted, fontSize = 13.sp)
        // Retry covers only the channels counted missing on this draw.
        LfxFeatureAction("↻ Retry channels without listings", { onRetry(missing) })
        val row = EpgHealthItemContent(items, onRetry)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(items.size) { row.invoke(this, it) } }
    }
}
