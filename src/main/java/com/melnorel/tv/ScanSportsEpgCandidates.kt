/*
 * Orders the channels to probe for sports guides: live event feeds and sport families are
 * interleaved first, the remaining candidates follow, and the list is rotated by a saved
 * per-playlist cursor.
 */
package com.melnorel.tv

suspend fun NativeTvNavigationActivity.scanSportsEpgCandidates(
    snapshot: PlaylistSnapshot,
    playlistId: String,
    sportsNames: Map<String, String>
): List<TvChannel> {
    val sportsChannels = SportsIndex.sportsChannels(snapshot.channels, snapshot.categories)
    val allCandidates = SportsIndex.candidateChannels(snapshot.channels, snapshot.categories)
    val eventFeeds = allCandidates.filter { channel ->
        SportsIndex.isLiveEventFeed(channel, sportsNames)
    }
    // Families overlap: a Football channel outside "Other Football" sits in two lists, and
    // distinctBy keeps its first position.
    val primary = listOf(
        eventFeeds,
        sportsChannels.filter { it.sport == "Football" && it.league != "Other Football" }.map { it.channel },
        sportsChannels.filter { it.sport == "Basketball" }.map { it.channel },
        sportsChannels.filter { it.sport == "American Football" }.map { it.channel },
        sportsChannels.filter { it.sport == "Football" }.map { it.channel },
        sportsChannels.filter { it.sport !in setOf("Football", "Basketball", "American Football") }.map { it.channel }
    )
    // Take the channels round-robin from each family so no single sport dominates the scan.
    val balanced = buildList {
        repeat(24) { index ->
            primary.forEach { family -> family.getOrNull(index)?.let { add(it) } }
        }
    }
    val interleaved = (balanced + allCandidates).distinctBy { it.id }
    val cursor = sportsCachePrefs.getInt("scan_cursor_$playlistId", 0).coerceAtLeast(0)
    if (interleaved.isEmpty()) return emptyList()
    // Rotate the list by the saved cursor so successive scans start at different channels.
    val start = cursor % interleaved.size
    val rotated = interleaved.drop(start) + interleaved.take(start)
    // With no sports-classified channels the scan is capped at 24: for example, 100 candidates and
    // cursor 130 start at index 30 and return indices 30 to 53.
    return if (sportsChannels.isEmpty()) rotated.take(24) else rotated
}
