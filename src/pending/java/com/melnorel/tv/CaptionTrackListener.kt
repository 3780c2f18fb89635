package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks

class CaptionTrackListener(private val captionsAvailable: MutableState<Boolean>) : Player.Listener {
    /**
     * True only when availableCaptionTrack finds a caption track in the new tracks.
     */
    override fun onTracksChanged(tracks: Tracks) {
        captionsAvailable.value = availableCaptionTrack(tracks) != null
    }
}
