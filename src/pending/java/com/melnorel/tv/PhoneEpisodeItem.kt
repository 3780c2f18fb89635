package com.melnorel.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

/** 详情剧集列表项 */
class PhoneEpisodeItem(private val items: List<VodEpisode>, private val lfx: PhoneLfx) : Lambda<Unit>(4), kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        @Suppress("NAME_SHADOWING") var changed = changed
        // Bits 6 hold the scope's change state; when neither bit is set it is compared here,
        // giving 4 for changed and 2 for same.
        if ((changed and 6) == 0) changed = changed or if (composer.changed(scope)) 4 else 2
        if ((changed and 0x30) == 0) changed = changed or if (composer.changed(index)) 32 else 16
        // The body is skipped, keeping the earlier output, only when the flags show scope and
        // index unchanged.
        if (composer.shouldExecute((changed and 0x93) != 0x92, changed and 1)) {
            if (isTraceInProgress()) traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            val ep = items[index]
            composer.startReplaceGroup(1611403177)
            sourceInformation(composer, "C*253@21949L63,253@21836L176:LfxPhoneActivity.kt#grrakf")
            // Season 1, number 3, title "Pilot" gives "S1 · E3  Pilot", with two spaces before the
            // title.
            val epLabel = "S${ep.season} · E${ep.number}  ${ep.title}"
            PhoneButton(epLabel, false, Modifier.fillMaxWidth().padding(vertical = 6.dp), kotlin.run {
                // Click handler is remembered per (lfx, episode)
                sourceInformationMarkerStart(composer, -1610583735, "CC(remember):LfxPhoneActivity.kt#9igjgp")
                // The handler is rebuilt when lfx or the episode changes, so a click never acts on
                // a stale episode.
                val invalid = composer.changedInstance(lfx) or composer.changed(ep)
                var onClick = composer.rememberedValue()
                // Composer.Empty means nothing has been stored at this slot yet.
                if (invalid || onClick === Composer.Empty) {
                    onClick = PhoneEpisodeClick(lfx, ep)
                    composer.updateRememberedValue(onClick)
                }
                sourceInformationMarkerEnd(composer)
                @Suppress("UNCHECKED_CAST")
                onClick as () -> Unit
            }, composer, 384, 2)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
