/*
 * Renders one row of the EPG health list for the channel at the given index, showing its title,
 * its status and a retry action for that single channel.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class EpgHealthItemContent(
    private val items: List<Pair<TvChannel, SmartEpg.Status>>,
    private val onRetry: (List<Int>) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (channel, status) = items[index]
        // The subtitle adds "No XMLTV ID" when epgId is blank or is the text "null" in any case;
        // the click handler is remembered per onRetry and channel.
        SettingsRow(
            title = channel.title,
            subtitle = "${status.label}${if (channel.epgId.isBlank() || channel.epgId.equals("null", true)) " · No XMLTV ID" else ""} · OK to retry",
            action = "↻",
            onClick = remember(onRetry, channel) { EpgHealthRetryAction(onRetry, channel) },
        )
    }
}
