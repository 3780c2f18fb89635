/*
 * Tracks ExoPlayer instances across the app so they can be paused together when the app leaves the
 * screen, resumed afterwards, or silenced when one player must play alone. Every method
 * synchronizes on the object, so the two sets always change together.
 */
package com.melnorel.tv

import androidx.media3.exoplayer.ExoPlayer

object PlaybackRegistry {
    private val players = linkedSetOf<ExoPlayer>()
    private val resumeWhenVisible = linkedSetOf<ExoPlayer>()

    @Synchronized
    fun register(player: ExoPlayer) {
        players.add(player)
    }

    @Synchronized
    fun unregister(player: ExoPlayer) {
        players.remove(player)
        resumeWhenVisible.remove(player)
    }

    @Synchronized
    fun pauseForBackground() {
        // Only players that were set to play are remembered, so one the user had paused stays
        // paused on return.
        resumeWhenVisible.clear()
        players.forEach { player ->
            if (player.playWhenReady) resumeWhenVisible += player
            player.pause()
        }
    }

    @Synchronized
    fun resumeForForeground() {
        resumeWhenVisible.forEach { player ->
            if (player in players) player.play()
        }
        resumeWhenVisible.clear()
    }

    @Synchronized
    fun stopOtherPlayback(except: ExoPlayer? = null) {
        // Pending resumes are dropped for every player but the exception, so a later return to the
        // foreground does not restart them.
        resumeWhenVisible.removeAll { it !== except }
        // Iterates a snapshot so the set may change while players are being stopped.
        players.toList().forEach { player ->
            if (player !== except) {
                player.volume = 0f
                player.pause()
                player.stop()
            }
        }
    }

    @Synchronized
    fun startExclusiveVod(player: ExoPlayer) {
        // Registering first keeps the player tracked; stopOtherPlayback then skips it by identity.
        register(player)
        stopOtherPlayback(player)
        player.volume = 1f
        player.play()
    }
}
