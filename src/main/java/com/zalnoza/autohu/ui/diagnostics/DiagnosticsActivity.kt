/*
 * Builds and shows a diagnostic report from device diagnostics and the last head-unit connection
 * snapshot, with buttons to copy it, copy brief logs, or reset the connection and rebuild.
 * renderReportSafely caches the text in fullReport, saves it to an external file and displays it,
 * falling back to a short log-based report on any Throwable.
 */
package com.zalnoza.autohu.ui.diagnostics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.zalnoza.autohu.R
import com.zalnoza.autohu.databinding.ActivityDiagnosticsBinding
import com.zalnoza.autohu.diagnostics.ClipboardExporter
import com.zalnoza.autohu.diagnostics.DeviceDiagnosticsProvider
import com.zalnoza.autohu.diagnostics.DiagnosticReportBuilder
import com.zalnoza.autohu.headunit.HeadUnitConnectionController
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.preferences.AppPreferences

class DiagnosticsActivity : Activity() {
    private lateinit var binding: ActivityDiagnosticsBinding
    private val reportBuilder = DiagnosticReportBuilder()
    /**
     * Cached full text that the copy button exports; it stays empty until renderReportSafely runs
     * and is replaced on each render.
     */
    private var fullReport: String = ""
    /**
     * Set true at the end of both branches of renderReportSafely; onResume renders only while it
     * is false.
     */
    private var reportRendered = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppPreferences.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before renderReportSafely, which writes to binding.reportText.
        binding = ActivityDiagnosticsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.copyFullButton.setOnClickListener {
            ClipboardExporter.copy(this, "AutoHU Diagnostic Report", fullReport)
            Toast.makeText(this, R.string.copied_full_report, Toast.LENGTH_SHORT).show()
        }
        binding.copyBriefButton.setOnClickListener {
            // Unlike the full report, the brief text is built at click time from reportBuilder.
            ClipboardExporter.copy(this, "AutoHU Brief Logs", reportBuilder.buildBrief())
            Toast.makeText(this, R.string.copied_brief_logs, Toast.LENGTH_SHORT).show()
        }
        binding.resetConnectionButton.setOnClickListener {
            HeadUnitConnectionController.resetForUserRequest()
            Toast.makeText(this, R.string.connection_reset_done, Toast.LENGTH_SHORT).show()
            // Re-rendering here picks up the controller's lastSnapshot as it stands after the
            // reset.
            reportRendered = false
            renderReportSafely()
        }
        binding.backButton.setOnClickListener { finish() }
        AutoHuLogger.diagnostics("DiagnosticsActivity created")
        renderReportSafely()
    }

    override fun onResume() {
        super.onResume()
        if (!reportRendered) renderReportSafely()
    }

    private fun renderReportSafely() {
        try {
            val diagnostics = DeviceDiagnosticsProvider(this).collect()
            fullReport = reportBuilder.buildFull(diagnostics, HeadUnitConnectionController.lastSnapshot)
            // When the save returns a path, the path is appended and the file is written again, so
            // the saved copy names its own location.
            AutoHuLogger.saveExternalTextFile("autohu_diagnostic_latest.txt", fullReport)?.let { path ->
                fullReport += "\nSaved diagnostic file: $path\n"
                AutoHuLogger.saveExternalTextFile("autohu_diagnostic_latest.txt", fullReport)
            }
            reportRendered = true
        } catch (t: Throwable) {
            AutoHuLogger.diagnostics("Diagnostic report generation failed", t)
            fullReport = buildString {
                appendLine("=== AutoHU Diagnostic Report ===")
                appendLine("The full report could not be generated on this screen.")
                appendLine("Error: ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
                appendLine("Persistent log: ${AutoHuLogger.persistentLogPath()}")
                appendLine()
                appendLine("Recent in-app logs:")
                AutoHuLogger.recentLogs().takeLast(50).forEach { appendLine(it) }
            }
            reportRendered = true
        }
        binding.reportText.text = fullReport
    }
}
