/*
 * Initializes logging as the app starts, runs a one-time profile migration, then chains a crash
 * recorder ahead of any earlier uncaught-exception handler. Logging comes first because every
 * later step writes through it.
 */
package com.zalnoza.autohu

import android.app.Application
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.preferences.AppPreferences

class AutoHuApp : Application() {
    override fun onCreate() {
        super.onCreate()

        AutoHuLogger.initialize(this)

        // One-time migration of stored USB video profiles; returns a summary when something changed.
        val video0139 = AppPreferences(this).migrateUsbProfilesFor0139Once()
        if (video0139 != null) AutoHuLogger.main("USB video profile migration 0.1.39: $video0139")

        installCrashLogger()

        AutoHuLogger.main("App started build=${AutoHuBuildInfo.LABEL}")
        AutoHuLogger.main("Persistent log path: ${AutoHuLogger.persistentLogPath()}")
    }

    private fun installCrashLogger() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AutoHuLogger.recordCrash(thread.name ?: "unknown", throwable)
            // Forwarding after recording keeps the earlier handler's behaviour; when none was set,
            // the crash is only recorded.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
