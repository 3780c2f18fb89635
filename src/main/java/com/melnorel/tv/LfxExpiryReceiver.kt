/*
 * Receives reminder alarms and system events: a playlist-expiry broadcast reschedules that one
 * playlist's reminder, while boot, app update or clock change restarts reminders through
 * LfxExpiryReminders.start.
 */
package com.melnorel.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LfxExpiryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        when (intent.action) {

            "com.melnorel.tv.PLAYLIST_EXPIRY" -> {
                // A missing id or a playlist no longer stored ends handling silently.
                val id = intent.getStringExtra("playlist_id")
                    ?: return
                val playlist = PlaylistVault(context)
                    .read()
                    .firstOrNull { it.id == id }
                    ?: return
                LfxExpiryReminders(context).schedule(playlist)
            }

            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED -> {
                LfxExpiryReminders.start(context)
            }
        }
    }
}
