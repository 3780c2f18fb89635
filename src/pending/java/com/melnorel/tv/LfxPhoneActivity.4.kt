package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import java.text.DateFormat
import java.util.Date

private val PhoneMuted = Color(0xFFA2AABD)

@Composable
private fun PhonePlayback(lfx: PhoneLfx, fullscreen: Boolean) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(
            Modifier
                .fillMaxWidth()
                .then(
                    if (fullscreen) {
                        // Fullscreen fills the screen height less 24 dp, so an 800 dp screen gives
                        // a 776 dp box; otherwise the box keeps a 16:9 shape.
                        Modifier.height((LocalConfiguration.current.screenHeightDp - 24).dp)
                    } else {
                        Modifier.aspectRatio(16f / 9f)
                    }
                )
                .background(Color.Black)
        ) {
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        // The player is bound only when the view is created; onRelease unbinds it.
                        player = lfx.player
                        useController = true
                        setShowSubtitleButton(true)
                        controllerAutoShow = true
                        keepScreenOn = true
                    }
                },
                modifier = Modifier.fillMaxSize(),
                // Detach the shared player when the view leaves the composition
                onRelease = { it.player = null },
            )
            // Fullscreen hides the details column, so Back is overlaid on the video.
            if (fullscreen) {
                PhoneButton(
                    "\u2039 Back",
                    modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
                ) { lfx.back() }
            }
        }
        if (!fullscreen) {
            Column(Modifier.padding(20.dp)) {
                PhoneText(lfx.playingTitle, 22, bold = true)
                PhoneText(
                    lfx.playingProfile?.name ?: "",
                    12,
                    PhoneMuted,
                    modifier = Modifier.padding(vertical = 9.dp),
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    PhoneButton("Full screen") { lfx.openFullscreen() }
                    // Favourite and Next channel appear only while a channel is playing; Full
                    // screen is always offered.
                    lfx.playingChannel?.let { channel ->
                        if (lfx.policy.premium) {
                            PhoneButton(
                                if (lfx.favorites.contains(lfx.playingProfile!!.id, channel.id)) {
                                    "\u2605 Favourite"
                                } else {
                                    "\u2606 Favourite"
                                }
                            ) { lfx.favourite(channel, lfx.playingProfile!!) }
                        }
                        PhoneButton("Next channel") { lfx.nextChannel() }
                    }
                }
                // With no programmes the guide heading is left out too.
                if (lfx.programmes.isNotEmpty()) {
                    Spacer(Modifier.height(25.dp))
                    PhoneText("Programme guide", 19, bold = true)
                    for (programme in lfx.programmes) {
                        Column(Modifier.padding(vertical = 10.dp)) {
                            PhoneText(programme.name, 14, bold = true)
                            PhoneText(
                                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(programme.startEpoch * 1000)),
                                11,
                                PhoneMuted,
                            )
                        }
                    }
                }
            }
        }
    }
}
