/*
 * Loads category groups on the IO dispatcher and passes them, or a failure, to a visibility view.
 */
package com.melnorel.tv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeTvNavigationActivity.loadCategoryVisibility(
    view: LfxCategoryVisibilityView,
    kind: String,
    profile: SavedPlaylist
) {
    try {
        val categories = withContext(Dispatchers.IO) { loadCategoryGroups(kind, profile) }
        // Once the view leaves the details overlay, the result is ignored.
        if (view.parent === detailsOverlay) view.loaded(categories)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (view.parent === detailsOverlay) view.failed()
    }
}
