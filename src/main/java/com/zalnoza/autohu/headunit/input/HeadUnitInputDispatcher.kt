/*
 * Buffers touch and key events in two bounded concurrent queues that any thread may fill and a
 * consumer drains in batches. Each queue has an atomic counter that moves in step with it, and the
 * cap checks read that counter. A ready flag for the input channel sits alongside them.
 */
package com.zalnoza.autohu.headunit.input

import android.view.MotionEvent
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class HeadUnitInputDispatcher {
    private val inputChannelReady = AtomicBoolean(false)
    private val queuedTouchCount = AtomicInteger(0)
    private val queuedKeyCount = AtomicInteger(0)
    private val touchEvents = ConcurrentLinkedQueue<HeadUnitTouchEvent>()
    private val keyEvents = ConcurrentLinkedQueue<HeadUnitKeyEvent>()

    fun markInputChannelReady() {
        inputChannelReady.set(true)
    }

    fun isInputChannelReady(): Boolean = inputChannelReady.get()

    fun enqueueTouch(event: HeadUnitTouchEvent): Boolean {
        // At 96 queued touches the oldest is dropped so the newest input wins; if nothing could be
        // polled, a move is refused but other actions still go in.
        if (queuedTouchCount.get() >= MAX_QUEUED_TOUCH_EVENTS) {
            if (touchEvents.poll() != null) {
                queuedTouchCount.decrementAndGet()
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                return false
            }
        }
        touchEvents.offer(event)
        queuedTouchCount.incrementAndGet()
        return true
    }

    fun enqueueKey(event: HeadUnitKeyEvent): Boolean {
        // At 48 queued keys the oldest key is dropped, and the new one is refused only if nothing
        // could be polled.
        if (queuedKeyCount.get() >= MAX_QUEUED_KEY_EVENTS) {
            if (keyEvents.poll() == null) {
                return false
            }
            queuedKeyCount.decrementAndGet()
        }
        keyEvents.offer(event)
        queuedKeyCount.incrementAndGet()
        return true
    }

    fun drainTouchEvents(limit: Int = MAX_DRAIN_PER_PASS): List<HeadUnitTouchEvent> {
        val drained = ArrayList<HeadUnitTouchEvent>(limit)
        // Takes at most limit events, oldest first; with 30 queued and the default of 24, six
        // remain for the next pass.
        while (drained.size < limit) {
            val next = touchEvents.poll() ?: break
            queuedTouchCount.decrementAndGet()
            drained.add(next)
        }
        return drained
    }

    fun drainKeyEvents(limit: Int = MAX_DRAIN_PER_PASS): List<HeadUnitKeyEvent> {
        val drained = ArrayList<HeadUnitKeyEvent>(limit)
        while (drained.size < limit) {
            val next = keyEvents.poll() ?: break
            queuedKeyCount.decrementAndGet()
            drained.add(next)
        }
        return drained
    }

    fun clear() {
        touchEvents.clear()
        keyEvents.clear()
        queuedTouchCount.set(0)
        queuedKeyCount.set(0)
        // Readiness is cleared too, so markInputChannelReady must be called again before the
        // channel counts as ready.
        inputChannelReady.set(false)
    }

    companion object {
        private const val MAX_QUEUED_TOUCH_EVENTS = 96
        private const val MAX_QUEUED_KEY_EVENTS = 48
        private const val MAX_DRAIN_PER_PASS = 24
    }
}
