/*
 * Keeps recording jobs as a JSON array in private shared preferences and moves them through status
 * strings such as scheduled, recording, cancelled, failed and missed. add checks premium access,
 * time limits and overlaps, stores the job, then either starts the recording service at once or
 * sets a wake-up alarm. Reads and writes all go through list and write, and add, update, cancel
 * and delete are synchronized on the object. Alarms are keyed by job id, so cancel can rebuild the
 * same PendingIntent.
 */
package com.melnorel.tv

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LfxDvr {
    private const val PREF = "lfx_dvr_jobs_v1"
    private const val KEY = "jobs"

    /**
     * Entries that are not objects or have a blank id are skipped, and the result is sorted newest
     * start first. Any parse failure gives an empty list instead of throwing.
     */
    @Synchronized fun list(context: Context): List<LfxRecording> = try {
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        val array = JSONArray(raw)
        buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                // A missing status reads as scheduled.
                val recording = LfxRecording(item.optString("id"), item.optString("playlistId"), item.optInt("channelId"), item.optString("title"), item.optLong("startsAt"), item.optLong("endsAt"), item.optString("status", "scheduled"), item.optString("fileName"), item.optString("error"))
                if (recording.id.isNotBlank()) add(recording)
            }
        }.sortedByDescending { it.startsAt }
    } catch (_: Exception) { emptyList() }

    @Synchronized private fun write(context: Context, jobs: List<LfxRecording>) {
        val array = JSONArray()
        jobs.forEach { item -> array.put(JSONObject().put("id", item.id).put("playlistId", item.playlistId).put("channelId", item.channelId).put("title", item.title).put("startsAt", item.startsAt).put("endsAt", item.endsAt).put("status", item.status).put("fileName", item.fileName).put("error", item.error)) }
        // commit writes synchronously, so a list call right after sees the new array.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, array.toString()).commit()
    }

    /**
     * Rewrites the whole list with transform applied to the matching entry; an unknown id leaves
     * the stored data as it was.
     */
    @Synchronized fun update(context: Context, id: String, transform: (LfxRecording) -> LfxRecording) = write(context, list(context).map { if (it.id == id) transform(it) else it })
    /**
     * Uses internal storage when the external movies directory is unavailable.
     */
    fun directory(context: Context): File = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "LFX-Recordings").apply { mkdirs() }
    /**
     * Blank names or names holding a slash or backslash give null, so a stored name cannot reach
     * outside the recordings directory.
     */
    fun file(context: Context, item: LfxRecording): File? = item.fileName.takeIf { it.isNotBlank() && !it.contains('/') && !it.contains('\\') }?.let { File(directory(context), it) }

    @Synchronized fun add(context: Context, playlistId: String, channel: TvChannel, startMillis: Long, endMillis: Long, title: String = channel.title): LfxRecording {
        check(LfxAccessPolicy(context).allows(LfxPremiumFeature.RECORDINGS)) { "Purchase Premium for full access" }
        // A start already in the past is accepted as long as the end is still ahead; such jobs
        // start immediately below.
        require(endMillis > startMillis && endMillis > System.currentTimeMillis()) { "Invalid recording time" }
        // The cap is 6 × 60 × 60,000 = 21,600,000 ms.
        require(endMillis - startMillis <= 6 * 60 * 60_000L) { "Maximum recording length is six hours" }
        // Two jobs overlap only if each starts before the other ends, so one ending at 20:00 and
        // another starting at 20:00 do not clash.
        val overlap = list(context).any { it.status in listOf("scheduled", "recording") && it.startsAt < endMillis && it.endsAt > startMillis }
        require(!overlap) { "A recording is already scheduled during that time" }
        val recording = LfxRecording(UUID.randomUUID().toString(), playlistId, channel.id, title.take(100), startMillis, endMillis)
        // The job is stored before the service or alarm runs, so they can look it up by id.
        write(context, list(context) + recording)
        try {
            // Any start no more than 5 seconds ahead counts as now.
            if (startMillis <= System.currentTimeMillis() + 5_000) startNow(context, recording.id) else schedule(context, recording)
            return recording
        } catch (error: Exception) {
            // The job stays stored as failed with at most 120 characters of the message, and the
            // exception is rethrown to the caller.
            update(context, recording.id) { it.copy(status = "failed", error = error.message.orEmpty().take(120)) }
            throw error
        }
    }

    fun startNow(context: Context, id: String) {
        val intent = Intent(context, LfxRecordingService::class.java).setAction("com.melnorel.tv.RECORD_START").putExtra("job_id", id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    fun schedule(context: Context, item: LfxRecording) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = alarmIntent(context, item.id)
        // Without exact-alarm permission on Android S and later, an inexact alarm is set that may
        // fire late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.startsAt, pending)
        } else {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.startsAt, pending)
        }
    }
    fun isExactSchedulingAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
    }
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent already set.
     */
    private fun alarmIntent(context: Context, id: String): PendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), Intent(context, LfxRecordingAlarm::class.java).setAction("com.melnorel.tv.DVR_ALARM").putExtra("job_id", id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    @Synchronized fun cancel(context: Context, item: LfxRecording) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(context, item.id))
        // A running job is only asked to stop here; otherwise it is marked cancelled directly.
        if (item.status == "recording") context.startService(Intent(context, LfxRecordingService::class.java).setAction("com.melnorel.tv.RECORD_STOP").putExtra("job_id", item.id)) else update(context, item.id) { it.copy(status = "cancelled") }
    }

    @Synchronized fun delete(context: Context, item: LfxRecording) {
        // A job no longer stored yields null and passes this check.
        require(list(context).firstOrNull { it.id == item.id }?.status !in listOf("recording", "scheduled")) { "Stop or cancel this recording before deleting it" }
        // The file is removed before the entry, so a failed delete leaves the entry in place.
        file(context, item)?.takeIf { it.exists() }?.let { require(it.delete()) { "Recording file could not be deleted" } }
        write(context, list(context).filterNot { it.id == item.id })
    }

    fun recoverAlarms(context: Context) {
        // Jobs whose end has passed are marked missed; future jobs get a new alarm, with errors
        // ignored; jobs whose start has passed but not their end are marked missed, not started.
        list(context).filter { it.status == "scheduled" }.forEach { item ->
            if (item.endsAt <= System.currentTimeMillis()) update(context, item.id) { it.copy(status = "missed", error = "Device was unavailable") }
            else if (item.startsAt > System.currentTimeMillis()) runCatching { schedule(context, item) }
            else update(context, item.id) { it.copy(status = "missed", error = "Device restarted during start time") }
        }
    }
}
