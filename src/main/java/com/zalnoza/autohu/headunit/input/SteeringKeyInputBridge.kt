/*
 * Routes steering-wheel and media key input from activities and broadcasts into whichever
 * HeadUnitInputDispatcher is currently attached. Activity and broadcast KeyEvents share one path
 * that keeps only first presses and releases. Bare broadcast key codes become a synthetic press
 * and release. Each accepted key is remapped, timestamped and queued, and each attempt is logged,
 * including when no dispatcher is attached.
 */
package com.zalnoza.autohu.headunit.input

import android.os.SystemClock
import android.view.KeyEvent
import com.zalnoza.autohu.logging.AutoHuLogger

object SteeringKeyInputBridge {
    private const val NANOS_PER_MILLI = 1_000_000L

    /**
     * Volatile so that routing threads see the latest attach or detach.
     */
    @Volatile
    private var activeDispatcher: HeadUnitInputDispatcher? = null

    fun attach(dispatcher: HeadUnitInputDispatcher) {
        activeDispatcher = dispatcher
        AutoHuLogger.headUnit("SteeringKeyBridge attached")
    }

    fun detach(dispatcher: HeadUnitInputDispatcher) {
        // The field is only cleared when the same instance is still attached, so detaching an old
        // dispatcher after a new one has attached leaves the new one in place.
        if (activeDispatcher === dispatcher) {
            activeDispatcher = null
            AutoHuLogger.headUnit("SteeringKeyBridge detached")
        }
    }

    fun routeActivityKey(source: String, event: KeyEvent): Boolean {
        return routeKeyEvent(source, event)
    }

    fun routeBroadcastKey(source: String, event: KeyEvent): Boolean {
        return routeKeyEvent(source, event)
    }

    fun routeBroadcastClick(source: String, keyCode: Int): Boolean {
        val routedKeyCode = toAndroidAutoKeyCode(keyCode)
        val downAccepted = enqueue(source, keyCode, routedKeyCode, true, 0, false)
        val upAccepted = enqueue(source, keyCode, routedKeyCode, false, 0, false)
        // Both a down and an up are queued; the click counts as routed if either was accepted.
        return downAccepted || upAccepted
    }

    private fun routeKeyEvent(source: String, event: KeyEvent): Boolean {
        val isDown = when (event.action) {
            KeyEvent.ACTION_DOWN -> true
            KeyEvent.ACTION_UP -> false
            else -> return false
        }

        // Auto-repeated downs are consumed without queuing, so the receiver sees one press per
        // hold; actions other than down and up were already rejected above.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) {
            return true
        }

        val routedKeyCode = toAndroidAutoKeyCode(event.keyCode)
        return enqueue(
            source = source,
            originalKeyCode = event.keyCode,
            routedKeyCode = routedKeyCode,
            isDown = isDown,
            metaState = event.metaState,
            longPress = event.isLongPress
        )
    }

    private fun enqueue(
        source: String,
        originalKeyCode: Int,
        routedKeyCode: Int,
        isDown: Boolean,
        metaState: Int,
        longPress: Boolean
    ): Boolean {
        // The field is read once into a local, so a concurrent detach cannot change the dispatcher
        // between the null check and its use.
        val dispatcher = activeDispatcher
        if (dispatcher == null) {
            AutoHuLogger.headUnit(
                "SteeringKeyBridge no active dispatcher source=$source key=${toKeyName(originalKeyCode)} down=$isDown"
            )
            return false
        }

        val accepted = dispatcher.enqueueKey(
            HeadUnitKeyEvent(
                timestampNanos = SystemClock.elapsedRealtime() * NANOS_PER_MILLI,
                keyCode = routedKeyCode,
                isDown = isDown,
                metaState = metaState,
                longPress = longPress
            )
        )
        AutoHuLogger.headUnit(
            "SteeringKeyBridge queued=$accepted source=$source original=${toKeyName(originalKeyCode)} routed=${toKeyName(routedKeyCode)} down=$isDown inputReady=${dispatcher.isInputChannelReady()}"
        )
        return accepted
    }

    private fun toKeyName(keyCode: Int): String {
        return "${KeyEvent.keyCodeToString(keyCode)}($keyCode)"
    }

    // Play/pause is forwarded to the projection stack as the headset hook key.
    private fun toAndroidAutoKeyCode(keyCode: Int): Int {
        return when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> KeyEvent.KEYCODE_HEADSETHOOK
            else -> keyCode
        }
    }
}
