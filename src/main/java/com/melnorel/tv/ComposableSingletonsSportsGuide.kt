/*
 * Keeps two fixed lazy-list items for the sports channel list as shared lambdas: a fallback
 * message for a category with no provider-labelled channels, and a note that listed channels are
 * labels rather than confirmed live matches.
 */
package com.melnorel.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal object ComposableSingletonsSportsGuide {
    internal val noLabelledChannels: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No provider-labelled channels found for this category. Try All Sports. UEFA channels may show under Football when not labelled by competition.",
            modifier = Modifier.padding(8.dp),
            color = SportsMuted,
            fontSize = 12.sp,
        )
    }
    /**
     * Only bottom padding here, unlike the fallback message, which is padded by 8 dp on every
     * side.
     */
    internal val labelDisclaimer: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "These are provider-labelled channels, not confirmed live matches. Select a channel to tune in.",
            modifier = Modifier.padding(bottom = 4.dp),
            color = SportsMuted,
            fontSize = 12.sp,
        )
    }
}
