/*
 * Hands the episode to lfx.chooseVod; profile and episodeTitle must be set, else invoke throws.
 */
package com.melnorel.tv

internal class PhoneWatchEpisode(
    private val lfx: PhoneLfx,
    private val episode: VodEpisode,
) : Function0<Unit> {
    override fun invoke() {
        lfx.chooseVod(VodWatchItem(lfx.profile!!.id, lfx.episodeTitle!!, episode))
    }
}
