/*
 * Checks playlist expiry reminders. LfxExpiryReminders reads a stored subscription's expiry and
 * either sets an alarm a week ahead of it or posts at once inside the final week, and
 * LfxExpiryPolicy makes that choice. Tests build a playlist and subscription through PlaylistVault
 * and XtreamSubscriptionStore. They then observe alarms, WorkManager entries, notifications and
 * the preference that records which expiry was reminded. The store and the policy work in epoch
 * seconds, while alarm triggers are in milliseconds.
 */
package com.melnorel.tv

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpiryReminderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * One day in seconds, since expiry values are epoch seconds.
     */
    private val day = 86_400L
    private fun nowSeconds() = System.currentTimeMillis() / 1000

    /**
     * Each test gets a fresh test WorkManager with a synchronous executor, so enqueued work runs
     * on the calling thread once its constraints are met.
     */
    @Before fun workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun addDemoPlaylist(): SavedPlaylist {
        // Authenticates against the provider, stores the subscription under the new playlist's id,
        // then schedules. The store comes first, because what schedule does depends on the stored
        // subscription.
        val subscription = runBlocking { XtreamClient(TestHosts.login()).authenticate() }
        val playlist = PlaylistVault(context).add(emptyList(), "Demo", TestHosts.login()).last()
        XtreamSubscriptionStore(context).save(playlist.id, subscription)
        LfxExpiryReminders(context).schedule(playlist)
        return playlist
    }

    @Test
    fun addedPlaylistIsRemindedAWeekBeforeItsProviderExpiryUntilRemoved() {
        val playlist = addDemoPlaylist()
        val expiry = XtreamSubscriptionStore(context).read(playlist.id)!!.expiryEpochSeconds!!
        // The provider reports an expiry about 30 days out; one day of slack on each side allows
        // for clock movement.
        assertTrue(expiry in nowSeconds() + 29 * day..nowSeconds() + 31 * day)
        // Thirty days is outside the final week, so a single alarm is set at expiry minus seven
        // days, in milliseconds.
        assertEquals(listOf((expiry - 7 * day) * 1000), alarms.scheduledAlarms.map { it.triggerAtMs })

        // App start (here through the boot broadcast) queues the daily and the one-time refresh.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val work = WorkManager.getInstance(context)
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("lfx-expiry-daily").get().single().state)
        val refresh = work.getWorkInfosForUniqueWork("lfx-expiry-refresh").get().single()
        // The refresh has constraints, so the test driver marks them met to let it run.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(refresh.id)
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds until the refresh reaches a finished state.
        while (!work.getWorkInfoById(refresh.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(refresh.id).get()!!.state)
        // After the refresh there is still exactly one alarm, so rescheduling replaces it rather
        // than adding another.
        assertEquals(1, alarms.scheduledAlarms.size)

        // Within the final week the reminder alarm posts through the premium-gated notify: a free
        // user gets no notification, and the reminder is not marked as shown.
        XtreamSubscriptionStore(context).save(playlist.id, XtreamSubscription(true, "Active", nowSeconds() + 3 * day, true, false))
        // With the expiry three days away, the fired alarm falls in the final week, so it goes to
        // notify, and no alarm is left afterwards.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // The notified_ key stays at its default 0, so a later alarm can still remind.
        assertEquals(0L, context.getSharedPreferences("lfx_expiry_reminders_v1", 0).getLong("notified_${playlist.id}", 0L))

        // A renewed expiry 20 days out is outside the final week again, so schedule sets a new
        // alarm.
        XtreamSubscriptionStore(context).save(playlist.id, XtreamSubscription(true, "Active", nowSeconds() + 20 * day, true, false))
        LfxExpiryReminders(context).schedule(playlist)
        assertEquals(1, alarms.scheduledAlarms.size)
        // forget cancels the alarm and also removes the stored subscription.
        LfxExpiryReminders(context).forget(playlist)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(XtreamSubscriptionStore(context).read(playlist.id))
    }

    @Test
    fun reminderIsPostedOncePerExpiryDate() {
        val playlist = PlaylistVault(context).add(emptyList(), "Demo", TestHosts.login()).last()
        val posted = mutableListOf<Long>()
        // The second argument replaces the posting step. Returning true reports the reminder as
        // posted, and each call records the expiry it was given.
        val reminders = LfxExpiryReminders(context) { p, expiry -> assertEquals(playlist, p); posted += expiry; true }
        val soon = nowSeconds() + 2 * day
        XtreamSubscriptionStore(context).save(playlist.id, XtreamSubscription(true, "Active", soon, true, false))
        reminders.schedule(playlist)
        // Scheduling twice for the same expiry posts only once.
        reminders.schedule(playlist)
        assertEquals(listOf(soon), posted)
        // A renewed date that again falls within a week reminds again; switching reminders off stops it.
        XtreamSubscriptionStore(context).save(playlist.id, XtreamSubscription(true, "Active", soon + day, true, false))
        reminders.schedule(playlist)
        // After reminders are switched off, a further date change posts nothing, so posted holds
        // only the first two dates.
        reminders.setEnabled(playlist, false)
        XtreamSubscriptionStore(context).save(playlist.id, XtreamSubscription(true, "Active", soon + 2 * day, true, false))
        reminders.schedule(playlist)
        assertEquals(listOf(soon, soon + day), posted)
    }

    @Test
    fun policyRemindsSevenDaysBeforeExpiry() {
        val expiry = 2_000_000L
        val week = 7 * day
        // With expiry 2,000,000 and a week of 604,800 s, a now of 1,395,199 lies one second before
        // the window and schedules, while 1,395,200 is its first second and notifies.
        assertEquals(LfxExpiryPolicy.Action.SCHEDULE, LfxExpiryPolicy.action(expiry, expiry - week - 1, true, null))
        assertEquals(LfxExpiryPolicy.Action.NOTIFY, LfxExpiryPolicy.action(expiry, expiry - week, true, null))
        // A reminder recorded for an earlier expiry still allows notify; one recorded for this
        // same expiry gives NONE.
        assertEquals(LfxExpiryPolicy.Action.NOTIFY, LfxExpiryPolicy.action(expiry, expiry - 1, true, expiry - day))
        assertEquals(LfxExpiryPolicy.Action.NONE, LfxExpiryPolicy.action(expiry, expiry - 1, true, expiry))
        // At expiry itself there is nothing to do, and a disabled playlist or a null expiry also
        // gives NONE.
        assertEquals(LfxExpiryPolicy.Action.NONE, LfxExpiryPolicy.action(expiry, expiry, true, null))
        assertEquals(LfxExpiryPolicy.Action.NONE, LfxExpiryPolicy.action(expiry, 0, false, null))
        assertEquals(LfxExpiryPolicy.Action.NONE, LfxExpiryPolicy.action(null, 0, true, null))
    }
}
