/*
 * Resumes registered playback when the activity starts and pauses it on stop.
 */
package com.melnorel.tv

class MainActivity : NativeTvNavigationActivity() {
    override fun onStart() {
        super.onStart()
        PlaybackRegistry.resumeForForeground()
    }

    override fun onStop() {
        PlaybackRegistry.pauseForBackground()
        super.onStop()
    }
}
