/*
 * Saves edits to an existing playlist. The details are re-authenticated only when the connection
 * differs, and that playlist's cached data is then dropped. The edited entry replaces the old one
 * in the vault, in profiles and in any selected or playing profile. playlistSaving is reset on
 * every exit.
 */
package com.melnorel.tv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancelAndJoin

internal suspend fun PhoneLfx.commitPlaylistEdit(
    server: String,
    user: String,
    password: String,
    m3u: Boolean,
    existing: SavedPlaylist,
    name: String
) {
    try {
        val newCredentials = validateCredentials(XtreamCredentials(server, user, password, m3u))
        val connectionChanged = newCredentials != existing.credentials
        // A rejected connection throws here, before caches are cleared or the vault is written.
        // Unchanged credentials skip the network call and keep the stored subscription.
        val verified = if (connectionChanged) XtreamClient(newCredentials).authenticate() else null
        require(profiles.any { it.id == existing.id }) { "This playlist is no longer available." }
        val updated = existing.copy(name = name.trim().ifBlank { "Playlist" }, credentials = newCredentials)
        if (connectionChanged) {
            // Waits for any running job to finish cancelling before this playlist's cached data is
            // deleted.
            job?.cancelAndJoin()
            mobileGuide.invalidate(existing.id)
            liveCache.deleteFile(existing.id)
            vodCache.deletePlaylist(existing.id)
            LfxExpiryReminders(activity).connectionChanged(existing)
            if (profile?.id == existing.id) {
                channels = emptyList()
                groups = emptyList()
                titles = emptyList()
            }
        }
        val nextProfiles = profiles.map { if (it.id == existing.id) updated else it }
        vault.save(nextProfiles)
        profiles = nextProfiles
        if (profile?.id == updated.id) profile = updated
        if (playingProfile?.id == updated.id) playingProfile = updated
        verified?.let { XtreamSubscriptionStore(activity).save(updated.id, it) }
        LfxExpiryReminders(activity).schedule(updated)
        editingPlaylist = null
        page = "playlists"
        message = "Playlist saved."
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        // IllegalArgumentException messages, such as the require above, are shown unchanged. Other
        // failures get generic text.
        message = if (error is IllegalArgumentException) {
            error.message.orEmpty()
        } else {
            "Could not save the connection. Your saved playlist is unchanged. Check the details and try again."
        }
    } finally {
        playlistSaving = false
    }
}
