/*
 * Keeps one expiry reminder per playlist in step with the cached subscription expiry. schedule
 * compares the cached expiry with the expiry already reminded about, asks LfxExpiryPolicy for an
 * action, and then sets a wake-up alarm, posts a notification, or clears both. The alarm and the
 * notification are keyed by playlist id, so forget and connectionChanged can cancel them. start
 * creates the channel, schedules every stored playlist and enqueues LfxExpiryWorker runs, once now
 * and then daily.
 */
package com.melnorel.tv

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/** Schedules and posts playlist expiry reminders. */
class LfxExpiryReminders(
    private val context: Context,
    private val post: ((SavedPlaylist, Long) -> Boolean)? = null,
) {
    /**
     * Per playlist this holds enabled_<id> (missing means true) and notified_<id>, the expiry in
     * epoch seconds that a posted reminder was for; 0 or missing means none was posted.
     */
    private val prefs = context.getSharedPreferences("lfx_expiry_reminders_v1", Context.MODE_PRIVATE)
    private val subscriptions = XtreamSubscriptionStore(context)

    fun enabled(id: String) = prefs.getBoolean("enabled_$id", true)
    fun setEnabled(profile: SavedPlaylist, value: Boolean) {
        // The flag is written before schedule runs, because schedule reads it through enabled().
        prefs.edit().putBoolean("enabled_${profile.id}", value).commit()
        schedule(profile)
    }

    /**
     * Every playlist uses request code 0. The data URI holds the playlist id, so each playlist's
     * intent compares unequal and gets its own PendingIntent, and cancel only hits that playlist's
     * alarm.
     */
    private fun alarm(profile: SavedPlaylist): PendingIntent {
        val intent = Intent(context, LfxExpiryReceiver::class.java)
            .setAction(ACTION)
            .setData(Uri.parse("lfx-expiry://playlist/${Uri.encode(profile.id)}"))
            .putExtra("playlist_id", profile.id)
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * now is in epoch seconds, the same unit as expiryEpochSeconds.
     */
    fun schedule(profile: SavedPlaylist, now: Long = System.currentTimeMillis() / 1000) {
        val expiry = subscriptions.read(profile.id)?.expiryEpochSeconds
        // takeIf turns the stored default 0 into null, meaning nothing was posted.
        val notified = prefs.getLong("notified_${profile.id}", 0L).takeIf { it > 0 }
        // For example, notified 1700000000 with expiry now 1702592000 (renewed) or null (cleared)
        // removes the stale notification.
        if (notified != null && (expiry == null || notified != expiry)) {
            // The shown reminder belongs to an expiry that no longer applies.
            NotificationManagerCompat.from(context).cancel("lfx-expiry-${profile.id}", 1)
        }
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        when (LfxExpiryPolicy.action(expiry, now, enabled(profile.id), notified)) {
            // The trigger is seven days (604800 s) before the expiry, in milliseconds; expiry
            // 1000000 gives (1000000 - 604800) * 1000 = 395200000.
            LfxExpiryPolicy.Action.SCHEDULE -> {
                // Fire seven days before the expiry.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, (expiry!! - 604800L) * 1000L, alarm(profile)
                )
            }
            LfxExpiryPolicy.Action.NOTIFY -> {
                alarmManager.cancel(alarm(profile))
                // A supplied post lambda replaces notify, and its Boolean alone decides whether
                // the expiry is recorded.
                val posted = post?.invoke(profile, expiry!!) ?: notify(profile, expiry!!)
                // Only a posted reminder is recorded, so a failed post leaves notified_<id>
                // unchanged.
                if (posted) {
                    prefs.edit().putLong("notified_${profile.id}", expiry!!).commit()
                }
            }
            LfxExpiryPolicy.Action.NONE -> {
                alarmManager.cancel(alarm(profile))
                // A notification for a future expiry stays shown while reminders are enabled, for
                // example after it was already posted.
                if (expiry == null || expiry <= now || !enabled(profile.id)) {
                    NotificationManagerCompat.from(context).cancel("lfx-expiry-${profile.id}", 1)
                }
            }
        }
    }

    fun forget(profile: SavedPlaylist) {
        context.getSystemService(AlarmManager::class.java).cancel(alarm(profile))
        NotificationManagerCompat.from(context).cancel("lfx-expiry-${profile.id}", 1)
        // Removing enabled_<id> puts it back to its default, true.
        prefs.edit().remove("enabled_${profile.id}").remove("notified_${profile.id}").commit()
        subscriptions.forget(profile.id)
    }

    fun connectionChanged(profile: SavedPlaylist) {
        // The flag is read before forget, which deletes it, and is written back afterwards, so
        // only the user's on/off choice survives a connection change.
        val enabled = enabled(profile.id)
        forget(profile)
        prefs.edit().putBoolean("enabled_${profile.id}", enabled).commit()
    }

    private fun notify(profile: SavedPlaylist, expiry: Long): Boolean =
        LfxAccessPolicy(context).allows(LfxPremiumFeature.SETTINGS) && run {
        ensureChannel(context)
        // This return leaves notify itself, not only the run block.
        if (!notificationsAllowed(context)) return false
        val launch = Intent(context, MainActivity::class.java)
            .setData(Uri.parse("lfx-expiry://open/${Uri.encode(profile.id)}"))
            .putExtra("lfx_expiry_playlist", profile.id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(context, 0, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // expiry is in seconds and Date expects milliseconds.
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(expiry * 1000))
        val message = "${profile.name} is due to expire on $date. Contact your playlist provider to renew."
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.lfx_nav_tv)
            .setContentTitle("Playlist expiry reminder")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .extend(NotificationCompat.TvExtender()
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT).build()
        try {
            // The tag and id 1 match the cancel calls in schedule and forget.
            NotificationManagerCompat.from(context).notify("lfx-expiry-${profile.id}", 1, notification)
        } catch (e: SecurityException) {
            // A missing notification permission at post time counts as not posted.
            return false
        }
        true
    }

    companion object {
        const val CHANNEL = "lfx_playlist_expiry"
        const val ACTION = "com.melnorel.tv.PLAYLIST_EXPIRY"

        /**
         * Calling this again with the same id does not add a second channel, so start and notify
         * can both call it.
         */
        fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(CHANNEL, "Playlist expiry reminders", NotificationManager.IMPORTANCE_DEFAULT).also {
                        it.description = "A reminder seven days before your playlist provider account expires."
                    })
            }
        }

        /**
         * Posting counts as allowed only if the permission is granted on API 33 and above, the
         * app's notifications are on, and the channel is not set to IMPORTANCE_NONE.
         */
        fun notificationsAllowed(context: Context): Boolean {
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                context.getSystemService(NotificationManager::class.java)
                    .getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return false
            return true
        }

        fun start(context: Context) {
            ensureChannel(context)
            val reminders = LfxExpiryReminders(context)
            // Each playlist is scheduled from the cached data before any network refresh.
            PlaylistVault(context).read().forEach(reminders::schedule)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // KEEP leaves an already enqueued daily job as it is, so repeated start calls do not
            // restart its period. The 24-hour initial delay avoids doubling up with the one-off
            // refresh below.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "lfx-expiry-daily", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<LfxExpiryWorker>(24, TimeUnit.HOURS)
                    .setInitialDelay(24, TimeUnit.HOURS).setConstraints(constraints).build(),
            )
            // Refresh once now as well, instead of waiting for the daily run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "lfx-expiry-refresh", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<LfxExpiryWorker>().setConstraints(constraints).build(),
            )
        }
    }
}
