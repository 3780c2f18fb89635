package com.melnorel.tv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView

private val GuideMuted = Color(0xFFA2AABD)

@Composable
fun PhoneGuidePreview(m: PhoneLfx, wide: Boolean = false) {
    // Only shown for premium users with a live channel and no item open.
    if (!m.policy.premium || m.playingChannel == null || m.watchItem != null) return
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val factory = remember(m) {
            { ctx: Context ->
                PlayerView(ctx).apply {
                    player = m.player
                    // No playback controls here; the only action is the Full screen button below.
                    useController = false
                    keepScreenOn = true
                }
            }
        }
        // Detaches the player when the view is discarded, so the shared player is not left bound
        // to a removed surface.
        val release = remember { { v: PlayerView -> v.player = null } }
        // The factory runs only once per view, so this reattaches m.player on each recomposition
        // in case the player has changed.
        val update = remember(m) { { v: PlayerView -> v.player = m.player } }
        AndroidView(
            factory = factory,
            modifier = Modifier.width(if (wide) 138.dp else 120.dp).height(90.dp).background(Color.Black),
            onRelease = release,
            update = update
        )
        // Takes the remaining row width beside the fixed-size preview.
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GuideText(m.playingTitle, 13, focusable = true)
            // An empty line still shows when there is no profile, so the layout keeps its height.
            GuideText(m.playingProfile?.name ?: "", 10, GuideMuted)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FocusAction("Full screen", Modifier, true) { m.openFullscreen() }
            }
        }
    }
}
