package com.melnorel.tv

// Removes the cached playlist file and the cached VOD lists for one playlist id.
internal class DeleteCachesAction(
    private val playlistCache: LfxPlaylistCache,
    private val id: String,
    private val vodListCache: LfxVodCache,
) {
    /**
     * If deleting the playlist file throws, the VOD lists are left in place.
     */
    suspend operator fun invoke() {
        playlistCache.deleteFile(id)
        vodListCache.deletePlaylist(id)
    }
}
