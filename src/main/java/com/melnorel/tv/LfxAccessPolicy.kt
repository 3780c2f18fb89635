/*
 * Gates premium features and playlist limits on an active premium lease. Both preview flags are
 * fixed false, so premium equals paid, and every feature check returns that same value. Without
 * premium only the first saved playlist is usable: canUsePlaylist is true only for the first
 * profile's id, and a playlist can be added only while the count is 0.
 */
package com.melnorel.tv

import android.content.Context
import android.content.SharedPreferences

class LfxAccessPolicy(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val lease: LfxPremiumLease =
        LfxPremiumLease(context)

    val previewUnlocked: Boolean
        get() = false

    val paid: Boolean
        get() = lease.isActive()

    val previewFree: Boolean
        get() = false

    val premium: Boolean
        get() = previewUnlocked || !previewFree && paid

    fun allows(@Suppress("UnusedParameter") feature: LfxPremiumFeature): Boolean = premium

    fun canAddPlaylist(count: Int): Boolean =
        premium || count < FREE_PLAYLIST_LIMIT

    fun available(profiles: List<SavedPlaylist>): List<SavedPlaylist> =
        if (premium) profiles else profiles.take(FREE_PLAYLIST_LIMIT)

    fun canUsePlaylist(id: String, profiles: List<SavedPlaylist>): Boolean =
        available(profiles).any { it.id == id }

    fun preview(free: Boolean): Unit = throw IllegalStateException("Check failed.")

    private companion object {
        const val PREF_NAME = "lfx_access_preview_v1"
        const val FREE_PLAYLIST_LIMIT = 1
    }
}
