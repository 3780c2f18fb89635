/*
 * Callback that plays one channel from its playlist through lfx when invoked.
 */
package com.melnorel.tv

internal class PlayChannelAction(
    private val lfx: PhoneLfx,
    private val channel: TvChannel,
    private val playlist: SavedPlaylist
) : Function0<Unit> {
    override operator fun invoke() {
        lfx.playChannel(channel, playlist)
    }
}
