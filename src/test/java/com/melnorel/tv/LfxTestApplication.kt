package com.melnorel.tv

import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Robolectric's application for the tests and start launchers: it initialises WorkManager, which
 * on a device starts through the libraries' merged androidx.startup entry that Robolectric doesn't run.
 */
class LfxTestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
    }
}
