/*
 * Checks what app start-up leaves behind under Robolectric: an autohu.log file in filesDir with
 * the build label, a completed migration flag, the lite_800x480 default video profile, and a
 * default uncaught-exception handler that records the thread name and the exception in both recent
 * logs and the file.
 */
package com.zalnoza.autohu

import android.content.Context
import com.zalnoza.autohu.logging.AutoHuLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AutoHuAppTest {
    @Test
    fun startSetsUpLogRunsMigrationAndInstallsCrashLogger() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AutoHuApp)

        val log = File(app.filesDir, "autohu.log").readText()
        assertTrue(log.contains("App started build=${AutoHuBuildInfo.LABEL}"))
        assertTrue(AutoHuLogger.persistentLogPath().endsWith("autohu.log"))

        val prefs = app.getSharedPreferences("autohu_preferences", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("usb_profiles_0139_migrated_v1", false))
        assertEquals("lite_800x480", prefs.getString("video_profile_mode", null))

        // The handler is called directly with a thread that was never started. The test relies on
        // the handler returning, so the assertions that follow can read what it logged.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread("worker-x"), IllegalStateException("boom"))
        assertTrue(AutoHuLogger.recentLogs().any { it.contains("Uncaught exception in worker-x") })
        assertTrue(File(app.filesDir, "autohu.log").readText().contains("IllegalStateException: boom"))
    }
}
