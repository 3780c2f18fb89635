/*
 * Loads all channels on the IO dispatcher; any failure propagates to the caller.
 */
package com.melnorel.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun fetchSnapshotChannels(client: XtreamClient): List<TvChannel> = withContext(Dispatchers.IO) {
    client.channels()
}
