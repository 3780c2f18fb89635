/*
 * Handles recording alarms: after boot it restores alarms through LfxDvr; otherwise it finds the
 * still-scheduled job named by the "job_id" extra and starts it, marking it missed if it has
 * already ended or failed if starting throws.
 */
package com.melnorel.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LfxRecordingAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            LfxDvr.recoverAlarms(context)
            return
        }
        val id = intent.getStringExtra("job_id") ?: return
        val job = LfxDvr.list(context).firstOrNull { it.id == id && it.status == "scheduled" } ?: return
        val now = System.currentTimeMillis()
        if (now >= job.endsAt) {
            LfxDvr.update(context, id) { it.copy(status = "missed", error = "Start alarm arrived after programme ended") }
            return
        }
        // The stored error, prefix included, is cut to 120 characters.
        runCatching { LfxDvr.startNow(context, id) }.onFailure { failure ->
            LfxDvr.update(context, id) { it.copy(status = "failed", error = "Background start blocked: ${failure.message}".take(120)) }
        }
    }
}
