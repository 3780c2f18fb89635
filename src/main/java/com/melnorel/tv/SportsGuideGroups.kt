package com.melnorel.tv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

// Loads the provider's categories, giving up after 20 seconds or on any failure.
suspend fun NativeTvNavigationActivity.sportsGuideGroups(client: XtreamClient): List<TvCategory> = try {
    // On timeout this yields null, which becomes an empty list, the same result as a failed call.
    withTimeoutOrNull(20_000) { client.categories() } ?: emptyList()
} catch (cancelled: CancellationException) {
    // Rethrow so coroutine cancellation still propagates; the Exception catch below would
    // otherwise swallow it.
    throw cancelled
} catch (error: Exception) {
    emptyList()
}
