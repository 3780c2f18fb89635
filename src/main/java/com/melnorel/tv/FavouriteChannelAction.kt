/*
 * Packages a call to lfx.favourite for one channel and playlist as a no-argument callback.
 */
package com.melnorel.tv

private class FavouriteChannelAction(
    private val lfx: PhoneLfx,
    private val channel: TvChannel,
    private val playlist: SavedPlaylist
) : Function0<Unit> {
    override operator fun invoke() {
        lfx.favourite(channel, playlist)
    }
}
