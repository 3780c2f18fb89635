/*
 * Discovery and launch work as a pair. findInstalled builds ExternalVideoPlayer records, each
 * holding the MIME type its query matched. launch then sends that same type to that exact
 * component, so the chosen activity gets the stream.
 */
package com.melnorel.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

// Finds activities of other installed apps that can view a stream URL for the
// policy's MIME types, and launches the one the user picks.
object ExternalPlayerResolver {
    fun findInstalled(context: Context, streamUrl: String): List<ExternalVideoPlayer> {
        val packageManager = context.packageManager
        val uri = Uri.parse(streamUrl)
        return ExternalPlayerPolicy.visiblePlayers(
            ExternalPlayerPolicy.mimeTypes(uri.path).flatMap { mimeType ->
                val probe = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mimeType)
                }
                packageManager.queryIntentActivities(probe, 0).mapNotNull { resolved ->
                    val activity = resolved.activityInfo ?: return@mapNotNull null
                    // Skip activities other apps can't start and this app's own activities.
                    if (!activity.exported || activity.packageName == context.packageName) return@mapNotNull null
                    // A blank or failing activity label falls back to the application label, then
                    // to the package name.
                    val label = runCatching { resolved.loadLabel(packageManager)?.toString() }
                        .getOrNull()?.takeIf { it.isNotBlank() }
                        ?: runCatching {
                            packageManager.getApplicationLabel(activity.applicationInfo).toString()
                        }.getOrDefault(activity.packageName)
                    ExternalVideoPlayer(
                        label = label,
                        packageName = activity.packageName,
                        activityName = activity.name,
                        mimeType = mimeType
                    )
                }
            }
        )
    }

    fun launch(context: Context, streamUrl: String, player: ExternalVideoPlayer): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(streamUrl), player.mimeType)
            setClassName(player.packageName, player.activityName)
            // Starting an activity from a non-Activity context such as the application requires a
            // new task.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
