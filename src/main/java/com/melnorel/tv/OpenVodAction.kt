/*
 * Callback that opens one VOD title through lfx when invoked.
 */
package com.melnorel.tv

internal class OpenVodAction(private val lfx: PhoneLfx, private val title: VodTitle) : Function0<Unit> {
    override operator fun invoke() {
        lfx.openVod(title)
    }
}
