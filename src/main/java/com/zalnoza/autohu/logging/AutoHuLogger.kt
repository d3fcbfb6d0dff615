/*
 * Keeps tagged log messages in three places: a ring of the last 120 lines in memory, two
 * size-capped log files, and Logcat. initialize must run first. It stores the context, the
 * debuggable flag and both file locations; until then, file appends are skipped because the files
 * are null, and appContext throws. Each tag method calls log, which filters through shouldRecord,
 * masks identifiers with sanitize, then updates the ring and the files under the memoryLog lock.
 * recordCrash skips both the filter and the masking.
 */
package com.zalnoza.autohu.logging

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.zalnoza.autohu.preferences.AppPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

object AutoHuLogger {

    private const val MAIN = "AutoHU_Main"

    private const val USB = "AutoHU_USB"

    private const val AOA = "AutoHU_AOA"

    private const val HEAD_UNIT = "AutoHU_HeadUnit"

    private const val DIAGNOSTICS = "AutoHU_Diagnostics"

    /**
     * After an append pushes a file past 2 MiB, appendAndTrim rewrites it with only its last 1,600
     * lines.
     */
    private const val MAX_FILE_LOG_BYTES = 2 * 1024 * 1024

    private const val MAX_FILE_LOG_LINES = 1_600

    /**
     * Holds at most 120 lines and drops the oldest first. log and recordCrash lock on this object,
     * which also serializes their file appends.
     */
    private val memoryLog = ArrayDeque<String>()

    /**
     * Matched as lowercase substrings, so "Errors" matches "error", and "no usb" needs the space.
     */
    private val SUPPORT_KEYWORDS = setOf(
        "active",
        "attached",
        "blocked",
        "cannot",
        "complete",
        "crash",
        "denied",
        "detached",
        "error",
        "exception",
        "expired",
        "failed",
        "finished",
        "incomplete",
        "license",
        "no usb",
        "permission",
        "result",
        "started",
        "stopped",
        "timeout",
        "unavailable",
    )

    /**
     * Used only in initialize to stamp the session header line.
     */
    private val SESSION_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private var applicationContext: Context? = null

    private var isDebuggable = false

    private var logFile: File? = null

    private var externalLogFile: File? = null

    /**
     * getExternalFilesDir may return null, which leaves externalLogFile null so that only the
     * internal file is written.
     */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        isDebuggable =
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        logFile = File(context.filesDir, "autohu.log")
        externalLogFile = context.getExternalFilesDir(null)
            ?.let { File(it, "autohu").also { dir -> dir.mkdirs() } }
            ?.let { File(it, "autohu.log") }
        appendPersistentLine("=== AutoHU session ${SESSION_FORMAT.format(Date())} ===")
    }

    fun main(message: String, throwable: Throwable? = null) {
        log(MAIN, message, throwable)
    }

    fun usb(message: String, throwable: Throwable? = null) {
        log(USB, message, throwable)
    }

    fun aoa(message: String, throwable: Throwable? = null) {
        log(AOA, message, throwable)
    }

    fun headUnit(message: String, throwable: Throwable? = null) {
        log(HEAD_UNIT, message, throwable)
    }

    fun diagnostics(message: String, throwable: Throwable? = null) {
        log(DIAGNOSTICS, message, throwable)
    }

    fun recentLogs(): List<String> {
        return synchronized(memoryLog) { memoryLog.toList() }
    }

    fun appContext(): Context =
        applicationContext ?: error("AutoHuLogger was not initialized.")

    /**
     * Falls back from the external path to the internal path, then to the literal "unavailable"
     * before initialize.
     */
    fun persistentLogPath(): String =
        externalLogFile?.absolutePath ?: logFile?.absolutePath ?: "unavailable"

    /**
     * Writes beside the external log in the autohu directory. The inline runCatching lets "return
     * null" exit the whole function when there is no external storage, and write errors also yield
     * null.
     */
    fun saveExternalTextFile(fileName: String, text: String): String? =
        runCatching {
            val target = externalLogFile
                ?.parentFile
                ?.also { it.mkdirs() }
                ?.let { File(it, fileName) }
                ?: return null
            target.writeText(text)
            target.absolutePath
        }.getOrNull()

    /**
     * Each nonblank line of the header and stack trace enters the ring separately, so a long trace
     * can evict every earlier entry. The file gets the whole block as one append with no
     * millisecond prefix.
     */
    fun recordCrash(threadName: String, throwable: Throwable) {
        val text = buildString {
            appendLine("AutoHU_Crash: Uncaught exception in $threadName")
            appendLine(Log.getStackTraceString(throwable))
        }
        synchronized(memoryLog) {
            text.lineSequence()
                .filter { it.isNotBlank() }
                .forEach { line ->
                    if (memoryLog.size >= 120) memoryLog.removeFirst()
                    memoryLog.addLast(line)
                }
            appendPersistentLine(text.trimEnd())
        }
        Log.e(MAIN, "Uncaught exception in $threadName", throwable)
    }

    /**
     * The ring stores "tag: message", while the file line adds epoch millis first, e.g. "12345
     * AutoHU_USB: attached".
     */
    private fun log(tag: String, message: String, throwable: Throwable?) {
        if (!shouldRecord(tag, message, throwable)) return
        val safeMessage = sanitize(message)
        val finalLine = "$tag: $safeMessage"
        synchronized(memoryLog) {
            if (memoryLog.size >= 120) {
                memoryLog.removeFirst()
            }
            memoryLog.addLast(finalLine)
            appendPersistentLine("${System.currentTimeMillis()} $finalLine")
        }
        // Plain messages go to Logcat at debug level; a throwable switches to error level with its
        // stack trace.
        if (throwable == null) {
            Log.d(tag, safeMessage)
        } else {
            Log.e(tag, safeMessage, throwable)
        }
    }

    // Release builds without detailed logging keep only support-relevant lines for chatty tags.
    private fun shouldRecord(tag: String, message: String, throwable: Throwable?): Boolean {
        // Anything with a throwable is kept, and debuggable builds or the detailed-logs preference
        // keep everything.
        if (throwable != null) return true
        if (isDebuggable || detailedLogsEnabled()) return true
        // Diagnostics, main and USB always pass. Head unit, AOA and any other tag need a keyword:
        // "handshake started" passes via "started", while "sending frame" is dropped.
        return when (tag) {
            DIAGNOSTICS -> true
            MAIN -> true
            USB -> true
            HEAD_UNIT -> isImportantForSupport(message)
            AOA -> isImportantForSupport(message)
            else -> isImportantForSupport(message)
        }
    }

    /**
     * Builds a new AppPreferences on each call. A missing context or any exception counts as
     * disabled.
     */
    private fun detailedLogsEnabled(): Boolean {
        val context = applicationContext ?: return false
        return runCatching { AppPreferences(context).detailedUsbLogs }.getOrDefault(false)
    }

    private fun isImportantForSupport(message: String): Boolean {
        val lower = message.lowercase(Locale.US)
        return SUPPORT_KEYWORDS.any { lower.contains(it) }
    }

    // Keeps only the first four characters of identifiers and license values.
    private fun sanitize(message: String): String {
        // "deviceId=abcdef12" becomes "deviceId=abcd...". Values of four or fewer characters stay
        // unchanged because the pattern needs at least five.
        return message
            .replace(Regex("deviceId=([A-Za-z0-9_-]{4})[A-Za-z0-9_-]+"), "deviceId=$1...")
            .replace(Regex("license=([A-Za-z0-9_-]{4})[A-Za-z0-9_-]+"), "license=$1...")
            .replace(Regex("licenseKey=([A-Za-z0-9_-]{4})[A-Za-z0-9_-]+"), "licenseKey=$1...")
    }

    /**
     * Failures are swallowed; if the internal append throws, the external file is skipped for that
     * line.
     */
    private fun appendPersistentLine(line: String) {
        runCatching {
            appendAndTrim(logFile, line)
            appendAndTrim(externalLogFile, line)
        }
    }

    private fun appendAndTrim(file: File?, line: String) {
        if (file == null) return
        file.parentFile?.mkdirs()
        file.appendText(line + "\n")
        // The trim runs after the append, and the newline postfix keeps the next append on its own
        // line. readLines loads the whole file into memory.
        if (file.length() > MAX_FILE_LOG_BYTES) {
            val trimmed = file.readLines()
                .takeLast(MAX_FILE_LOG_LINES)
                .joinToString(separator = "\n", postfix = "\n")
            file.writeText(trimmed)
        }
    }
}
