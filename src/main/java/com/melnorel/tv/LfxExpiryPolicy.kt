/*
 * Chooses whether an expiry reminder is skipped, scheduled, or shown now.
 */
package com.melnorel.tv

/** Pure expiry-reminder decisions. */
object LfxExpiryPolicy {
    const val WEEK = 7L * 24L * 60L * 60L

    enum class Action { NONE, SCHEDULE, NOTIFY }

    fun action(expiry: Long?, now: Long, enabled: Boolean, notified: Long?): Action {
        if (!enabled || expiry == null || expiry <= now || notified == expiry) return Action.NONE
        // Eight days before expiry schedules; three days before notifies.
        return if (expiry - WEEK > now) Action.SCHEDULE else Action.NOTIFY
    }
}
