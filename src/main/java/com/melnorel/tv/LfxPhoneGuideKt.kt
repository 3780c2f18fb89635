package com.melnorel.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog


// Detail dialog for the selected programme: channel title, programme details and the watch and close actions.
@Composable
fun PhoneProgrammeDialog(lfx: PhoneLfx) {
    // The dialog exists only while detail is non-null. Setting it to null, on dismiss or either
    // chip, makes the next composition return here.
    val selected = lfx.mobileGuide.detail ?: return
    Dialog(onDismissRequest = { lfx.mobileGuide.detail = null }) {
        val (channel, programme) = selected
        // Height is capped at 460dp and the column scrolls, so long descriptions stay reachable.
        Column(Modifier.fillMaxWidth().heightIn(max = 460.dp).background(GuideSurface, RoundedCornerShape(18.dp)).verticalScroll(rememberScrollState()).padding(22.dp)) {
            GuideText(channel.title, 11, GuideAccent, bold = true); GuideText(programme.name, 23, bold = true, modifier = Modifier.padding(vertical = 12.dp))
            GuideText("${guideTime(programme.startEpoch)} \u2013 ${guideTime(programme.endEpoch)}", 12, GuideMuted)
            // Blank descriptions are skipped; others show at most 20 lines.
            if (programme.description.isNotBlank()) GuideText(programme.description, 14, GuideMuted, modifier = Modifier.padding(vertical = 16.dp), maxLines = 20)
            // Profile and channel are read before detail and detailProfile are cleared. A null
            // detailProfile falls back to lfx.profile, and both fields are reset so the next opened
            // programme starts without a stale profile.
            Spacer(Modifier.height(15.dp)); GuideChip("Watch channel") { val profile = lfx.mobileGuide.detailProfile ?: lfx.profile; lfx.mobileGuide.detail = null; lfx.mobileGuide.detailProfile = null; lfx.playChannel(channel, profile) }
            Spacer(Modifier.height(8.dp)); GuideChip("Close") { lfx.mobileGuide.detail = null }
        }
    }
}
