/*
 * Builds MainActivity, plugs in a StandInPhone, then approves prompts until MainActivity asks to
 * start ProjectionActivity. That same intent builds the projection screen, which runs until the
 * phone side counts more than three media acks and at least one microphone frame. The run ends by
 * printing what the phone received and finishing the projection. Every snapshot goes through show,
 * which idles the main looper first so posted UI updates appear in the printed text and the PNG.
 */
package com.zalnoza.autohu

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.zalnoza.autohu.standin.StandInPhone
import com.zalnoza.autohu.standin.StandInUsbHost
import com.zalnoza.autohu.ui.main.MainActivity
import com.zalnoza.autohu.ui.projection.ProjectionActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * The host's part of a run of the app: Robolectric plays the head unit's Android, the stand-in
 * phone is plugged in, each USB permission prompt is approved as a user would, and the app's own
 * code does the rest. Prints each screen and writes it as a PNG to target/. Started by the README's
 * start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutoHuHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Without this permission no microphone frames reach the phone, and the projection wait
        // condition never becomes true.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // MainUsbFlowTest shows that without this feature an attempt only reports that the USB
        // host is unavailable.
        StandInUsbHost.setUsbHostFeature(app, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("main", main, R.id.statusTitle, R.id.statusHintText, R.id.lastAttemptText, R.id.deviceSummary)

        val phone = StandInPhone(app)
        phone.plugIn()
        // Each pass approves whatever prompt is pending. Peeking leaves the started intent queued,
        // so nextStartedActivity below can still take it.
        StandInUsbHost.runUntil(120_000) {
            StandInUsbHost.approvePermission()
            shadowOf(main).peekNextStartedActivity()?.component?.className == ProjectionActivity::class.java.name
        }
        show("main-accessory", main, R.id.statusTitle, R.id.statusHintText, R.id.lastAttemptText, R.id.deviceSummary)

        // When no launch was queued, the run prints a line and returns without failing.
        val launch = shadowOf(main).nextStartedActivity ?: return println("Projection was not launched")
        val projection = Robolectric.buildActivity(ProjectionActivity::class.java, launch).setup().get()
        // The condition sums acks over all media channels, so it is true once more than three acks
        // have arrived in total, on top of some microphone traffic.
        StandInUsbHost.runUntil(60_000) { (phone.aap.mediaAcks.values.sum()) > 3 && phone.aap.microphoneFrames > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        show("projection", projection, R.id.projectionStatusText)
        with(phone.aap) {
            println("Phone received: service discovery=${serviceDiscovery?.channels?.map { "${it.id}:${it.kind}" }}")
            println("  head unit=${serviceDiscovery?.headUnitName} media acks=$mediaAcks")
            println("  night mode=$nightModeEvents driving status=$drivingStatusEvents microphone frames=$microphoneFrames")
        }
        projection.finish()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(name: String, activity: Activity, vararg textIds: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName} ($name)")
        // The non-null assertion makes a missing view id fail the run.
        textIds.forEach { println("  " + activity.findViewById<TextView>(it)!!.text) }
        val root = activity.window.decorView
        // Bitmap.createBitmap rejects a zero width or height, so a window that is not yet laid out
        // still gives a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the PNG lands under target/ in the working directory of the
        // run.
        val file = File("target/autohu-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screen: ${file.path}")
    }
}
