package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView

private val GuideMuted = Color(0xFFA2AABD)
private val GuideAccent = Color(0xFF69BFFF)

// Landscape layout: video preview beside the playing channel's current and next programme,
// with a full screen action.
@Composable
private fun PhoneLandscapePreview(lfx: PhoneLfx) {
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // 26% of screen height clamped to 80–112 dp, e.g. 360 dp tall gives 93.6 dp and 500 dp gives
    // 112 dp.
    val previewHeight = (screenHeight * 0.26f).coerceIn(80f, 112f).dp
    val guide = lfx.mobileGuide
    val channel = lfx.playingChannel
    val channelPlaylist = lfx.playingProfile
    // Per-channel guide entries are used only when the playing profile is the guide's playlist,
    // and an empty or missing list falls back to lfx.programmes.
    val channelGuide = if (channelPlaylist?.id == guide.playlistId) {
        guide.entries[channel?.id].orEmpty().ifEmpty { lfx.programmes }
    } else {
        lfx.programmes
    }
    // Finished programmes are dropped and the rest sorted by start, so current is the earliest one
    // airing now (start <= now < end) and next is the earliest one still to start.
    val upcoming = channelGuide.filter { it.endEpoch > guide.now }.sortedBy { it.startEpoch }
    val current = upcoming.firstOrNull { it.startEpoch <= guide.now }
    val next = upcoming.firstOrNull { it.startEpoch > guide.now }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .height(previewHeight)
            .semantics { contentDescription = "Landscape channel preview" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onRelease clears the view's player so a disposed view no longer holds it, and update
        // rebinds it whenever lfx.player changes.
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    player = lfx.player
                    useController = false
                    keepScreenOn = true
                }
            },
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(16f / 9f)
                .background(Color.Black),
            onRelease = { view -> view.player = null },
            update = { view -> view.player = lfx.player }
        )
        Column(
            Modifier
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            GuideText(lfx.playingTitle, 12, GuideAccent, true, maxLines = 1)
            if (current != null) {
                // Taps do nothing while no channel is playing, because showDetails needs one.
                GuideText(
                    "NOW  ${current.name}",
                    13,
                    bold = true,
                    modifier = Modifier.clickable { channel?.let { guide.showDetails(it, current, channelPlaylist) } },
                    maxLines = 1
                )
                GuideText(
                    "${guideTime(current.startEpoch)} – ${guideTime(current.endEpoch)}",
                    10,
                    GuideMuted,
                    maxLines = 1
                )
            } else {
                GuideText("Programme information unavailable", 11, GuideMuted, maxLines = 1)
            }
            if (next != null) {
                GuideText(
                    "NEXT  ${guideTime(next.startEpoch)} · ${next.name}",
                    11,
                    GuideMuted,
                    modifier = Modifier.clickable { channel?.let { guide.showDetails(it, next, channelPlaylist) } },
                    maxLines = 1
                )
            }
        }
        FocusAction("Full screen", focused = true) { lfx.openFullscreen() }
    }
}
