/*
 * Keeps a bounded history of steering-key input, shared across threads, as one-line text summaries
 * and mirrors each one to the head-unit log. The broadcast and activity entry points both build a
 * summary string and pass it to record. The method record trims the history to 120 entries under a
 * lock on the deque, and recentEvents returns a copy taken under the same lock.
 */
package com.zalnoza.autohu.headunit.input

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.zalnoza.autohu.logging.AutoHuLogger

object SteeringKeyDiagnostics {
    private const val MAX_EVENTS = 120
    private const val MAX_EXTRA_KEYS = 10
    private const val MAX_EXTRA_VALUE_LENGTH = 80

    private val events = ArrayDeque<String>()

    fun recordBroadcast(
        intent: Intent,
        keyEvent: KeyEvent?,
        interpretedKeyCode: Int? = null
    ) {
        val summary = buildString {
            append("source=broadcast ")
            append("action=")
            append(intent.action ?: "unknown")
            keyEvent?.let {
                append(" key=")
                append(describeKeyEvent(it))
            }
            interpretedKeyCode?.let {
                append(" interpreted=")
                append(describeKeyCode(it))
            }
            append(" extras=")
            append(summarizeExtras(intent.extras))
        }
        record(summary)
    }

    fun recordActivityKey(source: String, event: KeyEvent) {
        record("source=$source key=${describeKeyEvent(event)}")
    }

    fun recentEvents(): List<String> = synchronized(events) { events.toList() }

    private fun record(summary: String) {
        synchronized(events) {
            // The oldest entry is dropped first so the history never exceeds 120; logging happens
            // after the lock is released.
            if (events.size >= MAX_EVENTS) {
                events.removeFirst()
            }
            events.addLast(summary)
        }
        AutoHuLogger.headUnit("SteeringKeyLab $summary")
    }

    private fun describeKeyEvent(event: KeyEvent): String {
        val phase = when (event.action) {
            KeyEvent.ACTION_DOWN -> "DOWN"
            KeyEvent.ACTION_UP -> "UP"
            KeyEvent.ACTION_MULTIPLE -> "MULTIPLE"
            else -> event.action.toString()
        }
        return "${describeKeyCode(event.keyCode)} action=$phase repeat=${event.repeatCount}"
    }

    fun describeKeyCode(keyCode: Int): String {
        return "${KeyEvent.keyCodeToString(keyCode)}($keyCode)"
    }

    private fun summarizeExtras(extras: Bundle?): String {
        // Null or empty extras print as none. Otherwise keys are sorted and only the first 10 are
        // shown, plain values are cut to 80 characters, and nested KeyEvents get the same
        // description as a key.
        if (extras == null || extras.isEmpty) return "none"

        return extras.keySet()
            .sorted()
            .take(MAX_EXTRA_KEYS)
            .joinToString(prefix = "[", postfix = "]") { key ->
                val value = when (val raw = extras.get(key)) {
                    is KeyEvent -> describeKeyEvent(raw)
                    is Byte -> raw.toString()
                    else -> raw?.toString()?.take(MAX_EXTRA_VALUE_LENGTH) ?: "null"
                }
                "$key=$value"
            }
    }
}
