/*
 * Holds one-shot request flags that one side raises and another side polls.
 */
package com.zalnoza.autohu.headunit.session

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each consume call atomically reads and clears its flag, so a request is reported to only one
 * consume call. Several requests before a consume collapse into one.
 */
class ProjectionControlSignals {
    private val videoFocusNativeRequested = AtomicBoolean(false)
    private val videoFocusProjectedRequested = AtomicBoolean(false)
    private val uiConfigRefreshRequested = AtomicBoolean(false)

    fun requestVideoRecovery() {
        videoFocusProjectedRequested.set(true)
    }

    fun requestVideoSurfaceDetached() {
        videoFocusNativeRequested.set(true)
    }

    /**
     * Raises two flags, so the caller polls both the UI-config and recovery consumers.
     */
    fun requestVideoSurfaceRecovery() {
        uiConfigRefreshRequested.set(true)
        videoFocusProjectedRequested.set(true)
    }

    fun consumeVideoRecoveryRequest(): Boolean =
        videoFocusProjectedRequested.getAndSet(false)

    fun consumeVideoFocusNativeRequest(): Boolean =
        videoFocusNativeRequested.getAndSet(false)

    fun consumeUiConfigRefreshRequest(): Boolean =
        uiConfigRefreshRequested.getAndSet(false)
}
