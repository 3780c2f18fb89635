/*
 * Stateless check: a retune is skipped only for the same loaded, unfailed channel whose player is
 * buffering or ready.
 */
package com.melnorel.tv

import androidx.media3.common.Player

/** Decides whether a channel selection must replace and prepare media: when the channel differs,
 * no item is loaded, a failure is latched, or the player is idle or ended.
 */
object LiveChannelTunePolicy {
    fun needsPrepare(sameChannel: Boolean, hasMedia: Boolean, failed: Boolean, state: Int): Boolean =
        !sameChannel || !hasMedia || failed ||
            state == Player.STATE_IDLE || state == Player.STATE_ENDED
}
