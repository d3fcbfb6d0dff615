/*
 * Builds a fresh DeviceDiagnostics snapshot on each collect() call from Build constants, the
 * activity and window services, the projection display profile, a USB host check and two /proc
 * files. Nothing is cached between calls. Missing text falls back to "unknown" rather than
 * throwing.
 */
package com.zalnoza.autohu.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.zalnoza.autohu.headunit.video.ProjectionDisplayProfiles
import com.zalnoza.autohu.usb.UsbHostChecker
import java.io.File

class DeviceDiagnosticsProvider(
    private val context: Context
) {
    fun collect(): DeviceDiagnostics {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills the passed object in place, so it must run before totalMem is read
        // below.
        activityManager.getMemoryInfo(memoryInfo)

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // Metrics come from the default display through the deprecated API, so resolution and
        // density describe that display only.
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)
        val projectionProfile = ProjectionDisplayProfiles.from(context)

        // RAM uses integer division into mebibytes: 3,975,000,000 bytes gives 3790.
        return DeviceDiagnostics(
            androidVersion = Build.VERSION.RELEASE.orUnknown(),
            sdkVersion = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER.orUnknown(),
            model = Build.MODEL.orUnknown(),
            brand = Build.BRAND.orUnknown(),
            device = Build.DEVICE.orUnknown(),
            product = Build.PRODUCT.orUnknown(),
            board = Build.BOARD.orUnknown(),
            hardware = Build.HARDWARE.orUnknown(),
            buildId = Build.ID.orUnknown(),
            buildDisplay = Build.DISPLAY.orUnknown(),
            buildFingerprint = Build.FINGERPRINT.orUnknown(),
            buildType = Build.TYPE.orUnknown(),
            buildTags = Build.TAGS.orUnknown(),
            kernelVersion = readFirstLine("/proc/version"),
            cpuInfo = readCpuSummary(),
            totalRamMb = memoryInfo.totalMem / (1024L * 1024L),
            orientation = context.resources.configuration.orientation.toOrientationName(),
            resolution = "${metrics.widthPixels}x${metrics.heightPixels}",
            densityDpi = metrics.densityDpi,
            projectionProfile = projectionProfile.toLogString(),
            usbHostAvailable = UsbHostChecker.isUsbHostAvailable(context)
        )
    }

    /**
     * Any value other than the two named constants maps to "undefined".
     */
    private fun Int.toOrientationName(): String = when (this) {
        Configuration.ORIENTATION_LANDSCAPE -> "landscape"
        Configuration.ORIENTATION_PORTRAIT -> "portrait"
        else -> "undefined"
    }

    /**
     * Only null becomes "unknown"; an empty string passes through unchanged.
     */
    private fun String?.orUnknown(): String = this ?: "unknown"

    /**
     * useLines closes the reader. A missing or unreadable file gives "unknown" through
     * runCatching, and so does a blank or absent first line.
     */
    private fun readFirstLine(path: String): String = runCatching {
        File(path).inputStream().bufferedReader().useLines { lines ->
            lines.firstOrNull().orEmpty().ifBlank { "unknown" }
        }
    }.getOrDefault("unknown")

    private fun readCpuSummary(): String = runCatching {
        // Matching lines are joined with " | ". If /proc/cpuinfo can't be read or no line matches,
        // the result is "unknown".
        val usefulKeys = setOf(
            "Hardware",
            "Processor",
            "model name",
            "CPU architecture",
            "CPU implementer",
            "CPU part"
        )
        // The prefix match keeps case, so "Processor" skips each per-core "processor" line.
        // distinct drops repeated per-core lines, and take(12) caps the summary length.
        File("/proc/cpuinfo").readLines()
            .filter { line -> usefulKeys.any { key -> line.startsWith(key) } }
            .distinct()
            .take(12)
            .joinToString(" | ")
            .ifBlank { "unknown" }
    }.getOrDefault("unknown")
}
