/*
 * Removes the cached playlist file stored under the saved playlist's id.
 */
package com.melnorel.tv

internal suspend fun deleteM3uPlaylistFile(
    activity: NativeTvNavigationActivity,
    existing: SavedPlaylist
) {
    activity.cache.deleteFile(existing.id)
}
