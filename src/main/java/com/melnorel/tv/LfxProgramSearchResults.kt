/*
 * Yields search hits for one channel: first the channel itself if its title contains the needle
 * ignoring case, then one hit per given programme, labelled "LIVE" or with its short local start
 * date and time.
 */
package com.melnorel.tv

import java.text.DateFormat
import java.util.Date

internal suspend fun SequenceScope<LfxProgramSearchResult>.yieldSearchResults(
    channel: TvChannel,
    needle: String,
    matches: List<TvProgramme>
) {
    if (channel.title.contains(needle, true)) {
        yield(LfxProgramSearchResult(channel, null, "Channel"))
    }
    for (match in matches) {
        // Epochs are seconds; a programme from 100 to 200 counts as live for now 100 through 199.
        val live = match.startEpoch <= System.currentTimeMillis() / 1000L &&
            match.endEpoch > System.currentTimeMillis() / 1000L
        val time = if (live) {
            "LIVE"
        } else {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(
                Date(match.startEpoch * 1000L)
            )
        }
        yield(LfxProgramSearchResult(channel, match, time))
    }
}
