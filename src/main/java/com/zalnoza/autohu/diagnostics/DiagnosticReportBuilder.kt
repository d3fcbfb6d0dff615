/*
 * Builds a plain-text support report from a DeviceDiagnostics value, the head-unit connection
 * controller's current state, the USB snapshot formatter, recent steering-key events and the
 * logger. buildFull writes its sections in a fixed order, separated by blank lines. It ends by
 * appending buildBrief, so the recent in-app log lines always close the full report, while
 * buildBrief can also be used on its own. Neither method keeps state of its own; each call returns
 * a fresh string.
 */
package com.zalnoza.autohu.diagnostics

import com.zalnoza.autohu.AutoHuBuildInfo
import com.zalnoza.autohu.headunit.HeadUnitConnectionController
import com.zalnoza.autohu.headunit.input.SteeringKeyDiagnostics
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.logging.UsbLogFormatter
import com.zalnoza.autohu.usb.UsbConnectionSnapshot

class DiagnosticReportBuilder {
    /**
     * The whole support report: build, device, connection state, USB snapshot, steering keys and
     * the recent log lines.
     */
    fun buildFull(diagnostics: DeviceDiagnostics, snapshot: UsbConnectionSnapshot?): String = buildString {
        appendLine("=== AutoHU Diagnostic Report ===")
        appendLine("Build: ${AutoHuBuildInfo.LABEL}")
        appendLine()
        appendLine("Device:")
        appendLine("Android version: ${diagnostics.androidVersion} (SDK ${diagnostics.sdkVersion})")
        appendLine("Manufacturer: ${diagnostics.manufacturer}")
        appendLine("Model: ${diagnostics.model}")
        appendLine("Brand: ${diagnostics.brand}")
        appendLine("Device: ${diagnostics.device}")
        appendLine("Product: ${diagnostics.product}")
        appendLine("Board: ${diagnostics.board}")
        appendLine("Hardware: ${diagnostics.hardware}")
        appendLine("Build ID: ${diagnostics.buildId}")
        appendLine("Build display: ${diagnostics.buildDisplay}")
        appendLine("Build fingerprint: ${diagnostics.buildFingerprint}")
        appendLine("Build type: ${diagnostics.buildType}")
        appendLine("Build tags: ${diagnostics.buildTags}")
        appendLine("Kernel: ${diagnostics.kernelVersion}")
        appendLine("CPU: ${diagnostics.cpuInfo}")
        appendLine("Total RAM: ${diagnostics.totalRamMb} MB")
        appendLine("Orientation: ${diagnostics.orientation}")
        appendLine("Resolution: ${diagnostics.resolution}")
        appendLine("Density: ${diagnostics.densityDpi} dpi")
        appendLine("Projection profile: ${diagnostics.projectionProfile}")
        appendLine("USB host available: ${diagnostics.usbHostAvailable}")
        appendLine()
        appendLine("Connection:")
        // Prints only the simple class name of the controller's state object, so any fields that
        // state carries do not appear in the report.
        appendLine("State: ${HeadUnitConnectionController.state::class.java.simpleName}")
        // An empty lastError is printed as "none" rather than as a blank value.
        appendLine("Last error: ${HeadUnitConnectionController.lastError.ifEmpty { "none" }}")
        val attempt = HeadUnitConnectionController.lastAttemptResult
        // A null last attempt prints "none"; otherwise the title and detail are joined with a
        // dash.
        appendLine("Last attempt: ${attempt?.let { "${it.title} - ${it.detail}" } ?: "none"}")
        appendLine()
        // The snapshot is passed on as given, null included, and the formatter decides how to
        // render it.
        appendLine(UsbLogFormatter.format(snapshot))
        appendLine()
        appendLine("Steering key events:")
        // An empty event list still yields one line reading "none", so the section is never blank.
        SteeringKeyDiagnostics.recentEvents().ifEmpty { listOf("none") }.forEach { appendLine(it) }
        appendLine()
        appendLine("Persistent log: ${AutoHuLogger.persistentLogPath()}")
        appendLine()
        // append rather than appendLine: buildBrief already ends every line with a newline, so the
        // report ends with exactly one.
        append(buildBrief())
    }

    /**
     * Writes a header line and then one line per recent log entry; with no entries, only the
     * header remains.
     */
    fun buildBrief(): String = buildString {
        appendLine("Recent in-app logs:")
        AutoHuLogger.recentLogs().forEach { appendLine(it) }
    }
}
