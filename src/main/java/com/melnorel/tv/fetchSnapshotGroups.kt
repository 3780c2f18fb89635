package com.melnorel.tv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Category loading is optional: failures yield no groups, but cancellation still propagates.
private suspend fun fetchSnapshotGroups(client: XtreamClient): List<TvCategory> {
    return try {
        withContext(Dispatchers.IO) { client.categories() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        emptyList()
    }
}
