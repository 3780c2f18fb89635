package com.melnorel.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed list-item content held as single lambda instances, so every composition reuses the same
 * object instead of building a new one.
 */
// Named apart from the class the Compose compiler generates for LfxPhoneGuide.kt.
internal object ComposableSingletonsLfxPhoneGuide {
    internal val addPlaylistHint: @Composable LazyItemScope.() -> Unit = {
        GuideText("Add your own playlist to load its Sports Guide.", 14, GuideMuted)
    }
    internal val sportsGuideSubtitle: @Composable LazyItemScope.() -> Unit = {
        GuideText("Live events, upcoming matches and their channels", 12, GuideMuted)
    }
    /**
     * Heading and subtitle share one item; the top padding sets them apart from the rows above.
     */
    internal val sportsChannelsHeading: @Composable LazyItemScope.() -> Unit = {
        GuideText("SPORTS CHANNELS", 12, GuideAccent, true, Modifier.padding(top = 8.dp))
        GuideText("Channel choices from your playlist", 12, GuideMuted, modifier = Modifier.padding(top = 4.dp))
    }
}
