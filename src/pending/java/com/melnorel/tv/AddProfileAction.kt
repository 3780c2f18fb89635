package com.melnorel.tv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing the function type lets this object be passed wherever an add-profile callback
 * (display name, credentials) is expected. It holds the shared state it needs.
 */
private class AddProfileAction(
    private val scope: CoroutineScope,
    private val vault: PlaylistVault,
    private val addBusy: MutableState<Boolean>,
    private val addError: MutableState<String>,
    private val profiles: MutableState<List<SavedPlaylist>>,
    private val subscriptionStore: XtreamSubscriptionStore,
    private val subscriptions: SnapshotStateMap<String, XtreamSubscription>,
    private val adding: MutableState<Boolean>,
    private val disabledPlaylists: SnapshotStateList<String>,
    private val playlistCache: LfxPlaylistCache,
    private val epgs: SnapshotStateMap<Int, List<TvProgramme>>,
    private val playlistIndexes: SnapshotStateMap<String, PlaylistMediaIndex>,
    private val prefs: SharedPreferences,
    private val expandedId: MutableState<String>,
    private val section: MutableState<String>,
    private val settingsMode: MutableState<String?>,
    private val fullscreen: MutableState<Boolean>,
    private val vodPlayback: MutableState<VodPlayback?>,
    private val activeId: MutableState<String>,
    private val connectedId: MutableState<String>,
    private val catalogueFetchedAt: MutableState<Long>,
    private val categories: MutableState<List<TvCategory>>,
    private val channels: MutableState<List<TvChannel>>,
    private val movieGroups: MutableState<List<TvCategory>>,
    private val seriesGroups: MutableState<List<TvCategory>>,
    private val favs: SnapshotStateList<Int>,
    private val hidden: SnapshotStateList<String>,
    private val recentChannelIds: SnapshotStateList<Int>,
    private val movieGroupId: MutableState<String>,
    private val seriesGroupId: MutableState<String>,
    private val categoryId: MutableState<String>,
    private val onlyFavorites: MutableState<Boolean>,
    private val parentalEnabled: Boolean,
    private val adultUnlocked: MutableState<Boolean>,
    private val parent: LfxParent?,
    private val preview: MutableState<TvChannel?>,
    private val sportsScanLimit: MutableState<Int>,
    private val sportsScanned: MutableState<Int>,
    private val sportsTotal: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>
) : (String, XtreamCredentials) -> Unit {
    override fun invoke(displayName: String, credentials: XtreamCredentials) {
        // displayName and credentials go last, after the captured state, in the order
        // lfxAppAddProfile takes.
        lfxAppAddProfile(
            scope, vault, addBusy, addError, profiles,
            subscriptionStore, subscriptions, adding, disabledPlaylists, playlistCache,
            epgs, playlistIndexes, prefs, expandedId, section, settingsMode,
            fullscreen, vodPlayback, activeId, connectedId, catalogueFetchedAt,
            categories, channels, movieGroups, seriesGroups, favs, hidden,
            recentChannelIds, movieGroupId, seriesGroupId, categoryId, onlyFavorites,
            parentalEnabled, adultUnlocked, parent, preview, sportsScanLimit,
            sportsScanned, sportsTotal, loading, error, displayName, credentials
        )
    }
}
