/*
 * Loads a title's episodes into lfx.episodes, rethrowing cancellation, turning other failures into
 * a retry message, and always clearing busy.
 */
package com.melnorel.tv

import java.util.concurrent.CancellationException

internal suspend fun openVodEpisodes(lfx: PhoneLfx, playlist: SavedPlaylist, title: VodTitle) {
    try { lfx.episodes = XtreamClient(playlist.credentials).episodes(title.id) }
    catch (e: CancellationException) { throw e }
    catch (_: Exception) { lfx.message = "Could not load episodes. Please try again." }
    finally { lfx.busy = false }
}
