/*
 * Holds the empty-search message for a lazy list as one shared lambda, so each composition reuses
 * the same content instead of building new.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal object ComposableSingletonsLfxPremiumTestFeatures {
    internal val noSearchMatches: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No matches in the cached guide. Try updating the playlist or guide.",
            color = TextMuted,
            fontSize = 14.sp,
        )
    }
}
