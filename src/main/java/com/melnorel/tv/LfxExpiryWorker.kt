package com.melnorel.tv

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** Refreshes cached Xtream subscription info and reschedules expiry reminders. */
class LfxExpiryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Returning success rather than failure or retry keeps WorkManager from backing off and
        // rerunning while access is denied.
        if (!LfxAccessPolicy(applicationContext).allows(LfxPremiumFeature.SETTINGS)) return Result.success()
        val subscriptions = XtreamSubscriptionStore(applicationContext)
        val reminders = LfxExpiryReminders(applicationContext)
        PlaylistVault(applicationContext).read().forEach { profile ->
            val cached = subscriptions.read(profile.id)
            // A negative age means the clock moved back, so the cache is refreshed. 21,600,000 ms
            // is six hours.
            val age = cached?.let { System.currentTimeMillis() - it.checkedAtMillis }
            // Cached info younger than six hours is reused.
            if (age == null || age < 0 || age >= 21_600_000L) {
                try {
                    // Re-read right before writing: a user may have removed or changed this
                    // connection while the bounded network request was in flight.
                    withTimeoutOrNull(15_000) {
                        // On timeout this yields null, and the old cache stays.
                        XtreamClient(profile.credentials).subscription()
                    }?.let { fresh ->
                        if (PlaylistVault(applicationContext).read().any { it == profile }) {
                            subscriptions.save(profile.id, fresh)
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so that WorkManager cancellation ends the coroutine instead of
                    // being swallowed by the catch below.
                    throw cancelled
                } catch (e: Exception) {
                    // Provider failures are non-fatal; previously verified state remains usable.
                }
            }
            // Skipped for a playlist removed in the meantime, so its cleared alarm is not
            // re-created.
            if (PlaylistVault(applicationContext).read().any { it == profile }) {
                reminders.schedule(profile)
            }
        }
        return Result.success()
    }
}
