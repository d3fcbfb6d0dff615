/*
 * Checks a race in PcmMicUplinkRecorder: the first worker is held inside the frame callback while
 * the recorder is stopped and started again. After the hold is released, frames must keep
 * arriving, which shows that the first worker's exit does not end the second capture.
 */
package com.zalnoza.autohu.headunit.audio

import android.Manifest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class PcmMicUplinkRecorderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun captureStartedWhileThePreviousWorkerIsStillExitingKeepsRunning() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val frames = AtomicInteger()
        val holdFirst = AtomicBoolean(true)
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        val recorder = PcmMicUplinkRecorder(app) {
            frames.incrementAndGet()
            // compareAndSet lets only the very first frame block; every later frame just counts.
            if (holdFirst.compareAndSet(true, false)) {
                // The first worker stays busy with its frame, as when sending it, until the second start.
                held.countDown()
                // await can throw InterruptedException. The loop keeps waiting until release is
                // counted down, then sets the interrupt flag again, because the throw cleared it.
                while (release.count > 0) runCatching { release.await() }
                Thread.currentThread().interrupt()
            }
        }
        assertTrue(recorder.start("first"))
        assertTrue(held.await(5, TimeUnit.SECONDS))
        recorder.stop("first")
        assertTrue(recorder.start("second"))
        release.countDown()

        Thread.sleep(300)
        val settled = frames.get()
        Thread.sleep(300)
        // Two readings 300 ms apart after the release: a higher second count means the second
        // worker is still delivering frames.
        assertTrue(frames.get() > settled)
        recorder.stop("end")
    }
}
