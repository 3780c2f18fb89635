package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView

private val GuideAccent = Color(0xFF69BFFF)

// Adds the sports preview block to the lazy column when the flag is set, then the sports rows.
private fun addSportsItems(
        showSports: Boolean,
        sports: List<LfxRow>,
        lfx: PhoneLfx,
        data: PhoneGuideData,
        listScope: LazyListScope
) {
    if (showSports) {
        // The preview is a single lazy item, so it can leave composition when scrolled away;
        // onRelease then detaches the player from the discarded view, and update rebinds it
        // whenever lfx.player changes.
        listScope.item {
            Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
            ) {
                // Live preview of the current player.
                AndroidView(
                        factory = { ctx -> PlayerView(ctx).apply { player = lfx.player; useController = false; setKeepScreenOn(true) } },
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black).semantics { contentDescription = "Sports channel preview" },
                        onRelease = { it.player = null },
                        update = { it.player = lfx.player }
                )
                GuideText(lfx.playingTitle, 12, GuideAccent, true)
                FocusAction("Full screen", Modifier, true) { lfx.openFullscreen() }
                // With the 6.dp column spacing this leaves 10.dp below the button (6 + 4) before
                // the first sports row.
                Spacer(Modifier.height(4.dp))
            }
        }
    }
    // Sports rows are added even when the preview is hidden; an empty list adds nothing.
    listScope.items(sports) { row ->
        PhoneSportsItemContent(row, data)
    }
}
