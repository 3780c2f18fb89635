/*
 * Deletes the cached file stored under the chosen playlist's id.
 */
package com.melnorel.tv

internal suspend fun NativeTvNavigationActivity.deletePlaylistFile(chosen: SavedPlaylist) {
    cache.deleteFile(chosen.id)
}
