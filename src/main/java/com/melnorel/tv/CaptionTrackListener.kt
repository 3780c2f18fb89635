package com.melnorel.tv

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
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

/** The first caption (text) track group the player can show, or null when the stream has none. */
internal fun availableCaptionTrack(tracks: Tracks): Tracks.Group? =
    tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
