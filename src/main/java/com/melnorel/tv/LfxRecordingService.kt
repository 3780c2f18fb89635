/*
 * Runs each recording as a coroutine on the IO dispatcher. A start intent puts the service in the
 * foreground, marks the job id as running and launches record. record reads the job from LfxDvr,
 * resolves the channel's stream URL through its playlist and copies the HTTP body into the job's
 * file until the end time, a stop request or the end of the stream. A stop intent for a running id
 * adds the id to stopped and disconnects its connection so that the blocking read ends. A job's
 * status moves from scheduled to recording and then to finished, cancelled or failed. Every record
 * call ends in its finally block by clearing its id and stopping the service once no job is
 * running.
 */
package com.melnorel.tv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Copies a recording's live stream into its file under LfxDvr.directory while it runs in the foreground. */
class LfxRecordingService : Service() {
    /**
     * SupervisorJob keeps one failed recording from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the ids whose record coroutine is in progress. add returns false for an id already
     * here, which rejects a second start of the same job.
     */
    private val running = ConcurrentHashMap.newKeySet<String>()
    /**
     * The open stream of each job, kept so that a stop or onDestroy can disconnect it and unblock
     * input.read.
     */
    private val connections = ConcurrentHashMap<String, HttpURLConnection>()
    /**
     * Holds the ids asked to stop. Both the copy loop and the final status choice read it.
     */
    private val stopped = ConcurrentHashMap.newKeySet<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("job_id")
        when (intent?.action) {
            ACTION_START -> {
                // A service started with startForegroundService must enter the foreground even when
                // the job turns out not to be startable.
                goForeground()
                // A missing id or a repeated start of a running id goes straight to stopWhenIdle,
                // which does nothing while other jobs still run.
                if (id != null && running.add(id)) scope.launch { record(id) } else stopWhenIdle()
            }
            ACTION_STOP -> {
                if (id != null && id in running) {
                    stopped += id
                    // Disconnecting ends the pending read, so the loop does not wait for the next
                    // chunk. Any error from this is caught by runCatching in record.
                    connections[id]?.disconnect()
                } else {
                    // A job left "recording" by a process that ended (a reboot, say) has no copy
                    // running here to settle its status.
                    if (id != null) LfxDvr.update(this, id) { if (it.status == "recording") it.copy(status = "cancelled") else it }
                    stopWhenIdle()
                }
            }
            else -> stopWhenIdle()
        }
        // Not sticky, so the system does not restart the service with these intents after the
        // process is killed.
        return START_NOT_STICKY
    }

    private fun goForeground() {
        // Notification channels exist only from Android O. Older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Recordings", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.lfx_nav_tv)
            .setContentTitle("Recording live TV")
            .setContentText("LFX is saving a recording to this device.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW).build()
        // The data-sync foreground type is passed only from Q onward, where foreground service
        // types exist; earlier versions get 0.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
    }

    private suspend fun record(id: String) {
        var written = 0L
        try {
            // Only a job still scheduled starts, so a repeated start does nothing.
            val job = LfxDvr.list(this).firstOrNull { it.id == id && it.status == "scheduled" } ?: return
            // The file name is built from the start time and the first 8 characters of the id. For
            // example, startsAt 1700000000 and id "a1b2c3d4e5" give "1700000000-a1b2c3d4.ts". Any
            // error text from an earlier attempt is cleared.
            val recording = job.copy(status = "recording", fileName = "${job.startsAt}-${job.id.take(8)}.ts", error = "")
            LfxDvr.update(this, id) { recording }
            // Every failure from here on is captured, from a removed playlist to an HTTP error or
            // a broken stream, so the status update below still runs.
            val result = runCatching {
                val playlist = PlaylistVault(this).read().firstOrNull { it.id == job.playlistId } ?: error("The playlist was removed")
                val client = XtreamClient(playlist.credentials)
                // An M3U playlist keeps each channel's own link in its cached catalogue.
                val url = if (playlist.credentials.m3u) client.streamUrl(LfxPlaylistCache(this).load(playlist.id)?.channels?.firstOrNull { it.id == job.channelId } ?: error("The channel is no longer in this playlist"), "ts") else client.streamUrl(job.channelId, "ts")
                val connection = URL(url).openConnection() as HttpURLConnection
                // The connection is registered before the request is made, so a stop that arrives
                // while connecting can still disconnect it.
                connections[id] = connection
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // Reading responseCode sends the request. A reply outside 2xx fails the job with
                // the HTTP status in its message.
                if (connection.responseCode !in 200..299) error("The provider answered HTTP ${connection.responseCode}")
                connection.inputStream.use { input ->
                    FileOutputStream(LfxDvr.file(this, recording)!!).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        // The stop flag and the end time are checked only between reads. A read
                        // that is waiting for data returns on disconnect or when the 30-second
                        // read timeout throws.
                        while (id !in stopped && System.currentTimeMillis() < job.endsAt) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            written += count
                        }
                    }
                }
            }
            val failure = result.exceptionOrNull()
            LfxDvr.update(this, id) {
                when {
                    // Any data written counts as finished, even after a stop or an error. A stop
                    // with nothing written is cancelled; anything else is failed, with the message
                    // cut to 120 characters.
                    written > 0 -> it.copy(status = "finished")
                    id in stopped -> it.copy(status = "cancelled")
                    else -> it.copy(status = "failed", error = (failure?.message ?: "The stream sent no data").take(120))
                }
            }
        } finally {
            // Runs on every path, including the early return, so the connection is closed and the
            // id freed before the idle check.
            connections.remove(id)?.disconnect()
            running -= id
            stopped -= id
            stopWhenIdle()
        }
    }

    /**
     * Called from several paths. The service stays up while any id remains in running.
     */
    private fun stopWhenIdle() {
        if (running.isEmpty()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Connections are disconnected before the scope is cancelled, because cancelling a
        // coroutine does not interrupt a blocking read.
        connections.values.forEach { it.disconnect() }
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val ACTION_START = "com.melnorel.tv.RECORD_START"
        const val ACTION_STOP = "com.melnorel.tv.RECORD_STOP"
        const val CHANNEL = "lfx_recordings"
        const val NOTIFICATION_ID = 4107
    }
}
