/*
 * Decides per incoming frame whether to show it, thinning a source rate to a lower target with an
 * accumulator. The first frame always shows; at 30 to 20 fps the accumulator then goes 20, 40→10,
 * 30→0, showing two of every three frames. reset restarts this pattern.
 */
package com.zalnoza.autohu.headunit.video

class VideoFramePacer(
    sourceFps: Int = 30,
    targetFps: Int = 30
) {
    private val source = sourceFps.coerceAtLeast(1)
    private val target = targetFps.coerceIn(1, source)
    private var accumulator = 0
    private var firstFrame = true

    fun shouldPresent(): Boolean {
        if (firstFrame) {
            firstFrame = false
            return true
        }
        if (target >= source) return true
        accumulator += target
        if (accumulator >= source) {
            accumulator -= source
            return true
        }
        return false
    }

    fun reset() {
        accumulator = 0
        firstFrame = true
    }
}
