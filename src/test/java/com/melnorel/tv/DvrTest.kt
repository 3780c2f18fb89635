/*
 * Exercises the recorder under Robolectric. Jobs are seeded straight into the SharedPreferences
 * store that LfxDvr reads, then scheduling, cancelling, reboot handling, the recording service and
 * the Compose screens are driven. Their effects are checked through the shadowed AlarmManager,
 * started-service intents and each job's stored status. The status helper looks a job up by id in
 * LfxDvr.list, so every assertion depends on the seeded ids. Alarms and broadcasts only take
 * effect once the main looper is idled, which is why several tests idle it before asserting.
 */
package com.melnorel.tv

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** Writes jobs as LfxDvr stores them: LfxDvr.add itself is behind the premium gate. */
internal fun seedRecordings(context: Context, vararg jobs: LfxRecording) {
    // Builds one JSON object per job with every LfxRecording field, keeping the order the caller
    // passed the jobs in.
    val array = JSONArray()
    jobs.forEach { array.put(JSONObject().put("id", it.id).put("playlistId", it.playlistId).put("channelId", it.channelId).put("title", it.title).put("startsAt", it.startsAt).put("endsAt", it.endsAt).put("status", it.status).put("fileName", it.fileName).put("error", it.error)) }
    // commit() writes synchronously, so LfxDvr sees the jobs as soon as this returns. Any list
    // already stored under the key is replaced, not merged.
    context.getSharedPreferences("lfx_dvr_jobs_v1", Context.MODE_PRIVATE).edit().putString("jobs", array.toString()).commit()
}

/**
 * The two UI tests set a 1280x800 dp qualifier, so the dialog and the recordings screen lay out at
 * that size.
 */
@RunWith(RobolectricTestRunner::class)
class DvrTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use fetches the shadow of the current AlarmManager instead of holding one.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * One hour in milliseconds, matching the millisecond startsAt and endsAt values built from
     * currentTimeMillis.
     */
    private val hour = 3_600_000L
    /**
     * first throws if the id is absent, which fails the test.
     */
    private fun status(id: String) = LfxDvr.list(context).first { it.id == id }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun guideProgrammeIsChosenInTheDialogAndAddingStaysBehindThePremiumGate() {
        val client = XtreamClient(TestHosts.login())
        val channel = runBlocking { client.channels() }.first { it.id == 101 }
        val programmes = runBlocking { client.epg(101) }
        // Picks the earliest programme that has not started yet. startEpoch is in seconds, so it
        // is scaled by 1000 before comparing with the millisecond clock. minBy throws if no
        // programme lies in the future.
        val next = programmes.filter { it.startEpoch * 1000 > System.currentTimeMillis() }.minBy { it.startEpoch }
        // Both are filled by the dialog's confirm callback: chosen holds the range handed over,
        // and result holds LfxDvr.add wrapped in runCatching, so the premium refusal is kept
        // rather than thrown.
        var result: Result<LfxRecording>? = null
        var chosen: Pair<Long, Long>? = null
        compose.setContent {
            LfxRecordingDialog(channel, programmes, { start, end -> chosen = start to end; result = runCatching { LfxDvr.add(context, "p1", channel, start, end) } }, {})
        }
        // The list shows the programme on air first; the next one is scrolled into view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        // Clicking the row whose text contains the bullet and the programme name confirms it. Only
        // the first match is clicked in case the name appears more than once.
        compose.onAllNodesWithText("● ${next.name}", substring = true)[0].performClick()
        // The callback receives milliseconds, so the expected range is the programme's
        // second-based times multiplied by 1000.
        assertEquals(next.startEpoch * 1000 to next.endEpoch * 1000, chosen)
        // The !! calls fail the test if the callback never ran or if add succeeded.
        assertEquals("Purchase Premium for full access", result!!.exceptionOrNull()!!.message)
        // The refusal must leave neither a stored job nor an alarm behind.
        assertTrue(LfxDvr.list(context).isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun eachJobGetsItsOwnAlarmWhichStartsTheRecordingService() {
        val now = System.currentTimeMillis()
        val first = LfxRecording("a", "p1", 101, "News", now + hour, now + 2 * hour)
        val second = LfxRecording("b", "p1", 102, "Film", now + 3 * hour, now + 4 * hour)
        seedRecordings(context, first, second)
        // Exact alarms are allowed for the first job and withdrawn for the second, so the two
        // alarms cover both paths: an exact window first, then a heuristic one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        LfxDvr.schedule(context, first)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        LfxDvr.schedule(context, second)
        // Sorted by trigger time so the lists compare in first-then-second order, however the
        // shadow keeps them.
        val set = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        assertEquals(listOf(first.startsAt, second.startsAt), set.map { it.triggerAtMs })
        assertEquals(listOf(ShadowAlarmManager.WINDOW_EXACT, ShadowAlarmManager.WINDOW_HEURISTIC), set.map { it.windowLengthMs })
        // Both paths must use allow-while-idle alarms.
        assertTrue(set.all { it.isAllowWhileIdle })

        // Cancelling a scheduled job marks it cancelled and removes only its own alarm, which
        // shows alarms are kept apart per job.
        LfxDvr.cancel(context, second)
        assertEquals("cancelled", status("b").status)
        assertEquals(listOf(first.startsAt), alarms.scheduledAlarms.map { it.triggerAtMs })

        // Firing the remaining alarm and idling the main looper lets the delivered intent be
        // handled before the started service is checked.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(context).nextStartedService
        // The started intent must name LfxRecordingService, carry the start action and carry the
        // first job's id.
        assertEquals(LfxRecordingService::class.java.name, started.component!!.className)
        assertEquals("com.melnorel.tv.RECORD_START", started.action)
        assertEquals("a", started.getStringExtra("job_id"))
    }

    @Test
    fun afterARebootFutureJobsAreScheduledAgainAndPassedOnesMissed() {
        val now = System.currentTimeMillis()
        // Four cases around the boot: one wholly ahead, one whose window contains now, one wholly
        // past, and one already finished that must be left alone.
        seedRecordings(context,
            LfxRecording("future", "p1", 101, "Later", now + hour, now + 2 * hour),
            LfxRecording("running", "p1", 102, "Now", now - hour, now + hour),
            LfxRecording("over", "p1", 103, "Gone", now - 2 * hour, now - hour),
            LfxRecording("done", "p1", 104, "Kept", now - 4 * hour, now - 3 * hour, "finished"))
        // With a synchronous executor, any work the boot handling enqueues runs without a
        // background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // setPackage limits the broadcast to this app's receivers.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Only one alarm exists after the boot, at the future job's start.
        assertEquals(listOf(now + hour), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertEquals("scheduled", status("future").status)
        // The job whose window spans now gets its own error text; its status is not asserted here.
        assertEquals("Device restarted during start time", status("running").error)
        assertEquals("missed" to "Device was unavailable", status("over").let { it.status to it.error })
        assertEquals("finished", status("done").status)
    }

    @Test
    fun serviceCopiesTheProviderStreamIntoTheRecordingFile() {
        // A real saved playlist is needed because the request path checked below carries its
        // login. last() picks the playlist just added.
        val playlist = PlaylistVault(context).add(emptyList(), "Demo", TestHosts.login()).last()
        val now = System.currentTimeMillis()
        // r1 starts now so the service can record at once. r2 asks for channel 999, which the
        // provider refuses.
        seedRecordings(context, LfxRecording("r1", playlist.id, 103, "Match", now, now + hour), LfxRecording("r2", playlist.id, 999, "Unknown", now + 2 * hour, now + 3 * hour))
        // Clearing the provider's request log leaves only the requests made by this service run.
        TestHosts.provider.requests().clear()
        // Runs onCreate and then onStartCommand with the start action for r1. get() keeps the
        // instance for the second command below.
        val service = Robolectric.buildService(LfxRecordingService::class.java, Intent().setAction("com.melnorel.tv.RECORD_START").putExtra("job_id", "r1")).create().startCommand(0, 1).get()
        // Starting must put the service in the foreground with a notification on the recordings
        // channel.
        assertEquals("lfx_recordings", shadowOf(service).lastForegroundNotification.channelId)
        // The copy runs off the test thread, so the test polls for up to ten seconds until the
        // service stops itself. The same deadline also bounds the second wait below.
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val job = status("r1")
        assertEquals("finished", job.status)
        // file() must resolve the stored name inside LfxDvr.directory. The size and first-byte
        // checks require that stream data reached the file.
        val file = LfxDvr.file(context, job)!!
        assertEquals(LfxDvr.directory(context), file.parentFile)
        assertTrue(file.length() > 1000 && file.readBytes()[0] == 0x47.toByte())
        // The path is built from the playlist's login and the channel id with a .ts suffix;
        // startsWith allows anything after it.
        assertTrue(TestHosts.provider.requests().any { it.startsWith("/live/demo/demo123/103.ts") })

        // A stream the provider refuses fails the job with the provider's answer.
        service.onStartCommand(Intent().setAction("com.melnorel.tv.RECORD_START").putExtra("job_id", "r2"), 0, 2)
        // Waits while r2 is still scheduled or recording, bounded by the earlier deadline.
        while (status("r2").status in listOf("scheduled", "recording") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("failed" to "The provider answered HTTP 404", status("r2").let { it.status to it.error })
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun recordingsListPlaysCancelsAndDeletes() {
        val now = System.currentTimeMillis()
        seedRecordings(context,
            LfxRecording("soon", "p1", 102, "Talk of the Town", now + hour, now + 2 * hour),
            LfxRecording("done", "p1", 101, "World Report", now - 2 * hour, now - hour, "finished", "done.ts"))
        // The finished job's file holds 4512 bytes, which the Play label shows as 0 MB.
        val file = java.io.File(LfxDvr.directory(context), "done.ts").apply { writeBytes(ByteArray(4512) { 0x47 }) }
        compose.setContent { LfxRecordingsScreen() }
        // Play leaves the list and the back control returns to it, so the list controls below can
        // be reached.
        compose.onNodeWithText("▶ Play (0 MB)").performClick()
        compose.onNodeWithText("← Recordings").performClick()
        // After the cancel, no Cancel button remains, because only the scheduled job had one.
        compose.onNodeWithText("■ Cancel").performClick()
        assertEquals("cancelled", status("soon").status)
        compose.onNodeWithText("■ Cancel").assertDoesNotExist()
        // Deleting removes the file from disk, marks the job deleted and shows that status in
        // capitals. Play disappears because there is no file left.
        compose.onNodeWithText("Delete file").performClick()
        assertFalse(file.exists())
        assertEquals("deleted", status("done").status)
        compose.onNodeWithText("DELETED", substring = true).assertExists()
        compose.onNodeWithText("▶ Play (0 MB)").assertDoesNotExist()
    }

    @Test
    fun cancelDeleteAndAlarmRules() {
        val now = System.currentTimeMillis()
        seedRecordings(context,
            LfxRecording("rec", "p1", 101, "On air", now - hour, now + hour, "recording", "rec.ts"),
            LfxRecording("sched", "p1", 102, "Soon", now + hour, now + 2 * hour),
            LfxRecording("late", "p1", 103, "Late", now - 2 * hour, now - hour),
            LfxRecording("odd", "p1", 104, "Odd", now - 4 * hour, now - 3 * hour, "finished", "../x.ts"))
        // Cancelling a recording asks the service to stop it and leaves the status to the service.
        LfxDvr.cancel(context, status("rec"))
        // Cancelling a recording job starts the service with the stop action and the job id, while
        // the stored status stays recording.
        val stop = shadowOf(context).nextStartedService
        assertEquals("com.melnorel.tv.RECORD_STOP" to "rec", stop.action to stop.getStringExtra("job_id"))
        assertEquals("recording", status("rec").status)
        // With no copy running (the process ended), the service settles it as cancelled.
        Robolectric.buildService(LfxRecordingService::class.java, stop).create().startCommand(0, 1)
        assertEquals("cancelled", status("rec").status)
        // delete throws for a job that is still scheduled; runCatching keeps the message for
        // comparison.
        assertEquals("Stop or cancel this recording before deleting it", runCatching { LfxDvr.delete(context, status("sched")) }.exceptionOrNull()?.message)
        // An alarm arriving after the programme's end marks it missed instead of starting.
        LfxRecordingAlarm().onReceive(context, Intent("com.melnorel.tv.DVR_ALARM").putExtra("job_id", "late"))
        assertEquals("missed", status("late").status)
        // The late alarm starts no service.
        assertNull(shadowOf(context).nextStartedService)
        // A file name with a parent-directory step resolves to null instead of a path outside the
        // recordings directory.
        assertNull(LfxDvr.file(context, status("odd")))
        // Delete still succeeds for a job whose file cannot be resolved, and removes the job.
        LfxDvr.delete(context, status("odd"))
        // The expected order differs from the seeded one, so this also pins down how LfxDvr.list
        // orders the remaining jobs.
        assertEquals(listOf("sched", "rec", "late"), LfxDvr.list(context).map { it.id })
    }
}
