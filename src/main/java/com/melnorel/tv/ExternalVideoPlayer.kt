/*
 * Holds one launchable activity and the MIME type it matched.
 */
package com.melnorel.tv

data class ExternalVideoPlayer(
    val label: String,
    val packageName: String,
    val activityName: String,
    val mimeType: String
)
