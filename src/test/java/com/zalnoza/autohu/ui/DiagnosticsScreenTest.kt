/*
 * Plugs in a StandInPhone and refreshes HeadUnitConnectionController from the device list, then
 * opens DiagnosticsActivity. The test checks that the report names the device model and the USB
 * device with its ids, and that it was saved next to the persistent log. It also checks that the
 * full and brief copy buttons fill the clipboard, and that reset returns the controller to
 * WaitingForPhone and rebuilds the report.
 */
package com.zalnoza.autohu.ui

import android.content.ClipboardManager
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Build
import com.zalnoza.autohu.R
import com.zalnoza.autohu.headunit.HeadUnitConnectionController
import com.zalnoza.autohu.headunit.HeadUnitConnectionState
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.standin.StandInPhone
import com.zalnoza.autohu.ui.diagnostics.DiagnosticsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    @Test
    fun reportShowsDeviceAndUsbIsSavedCopiedAndResetWorks() {
        val app = RuntimeEnvironment.getApplication()
        val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
        val phone = StandInPhone(app).plugIn()
        // Without this refresh the controller knows nothing of the phone, and the report would not
        // list it.
        HeadUnitConnectionController.refreshFromDevices(app, usbManager, usbManager.deviceList.values.toList())

        val activity = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        val views = ActivityViews(activity)
        val report = views.text(R.id.reportText)
        assertTrue(report.startsWith("=== AutoHU Diagnostic Report ==="))
        assertTrue(report.contains("Model: ${Build.MODEL}"))
        assertTrue(report.contains("USB device ${phone.deviceName}"))
        // Ids are written as four uppercase hex digits, so 4660 appears as 0x1234.
        assertTrue(report.contains("vid=0x%04X pid=0x%04X".format(phone.vendorId, phone.productId)))
        // The saved report sits in the same directory as the persistent log file.
        val saved = File(File(AutoHuLogger.persistentLogPath()).parentFile, "autohu_diagnostic_latest.txt")
        assertEquals(report, saved.readText())

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        views.view(R.id.copyFullButton).performClick()
        assertEquals(report, clipboard.primaryClip!!.getItemAt(0).text.toString())
        views.view(R.id.copyBriefButton).performClick()
        // The brief copy starts with the recent logs instead of the report header.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString().startsWith("Recent in-app logs:"))

        views.view(R.id.resetConnectionButton).performClick()
        assertEquals(HeadUnitConnectionState.WaitingForPhone, HeadUnitConnectionController.state)
        assertEquals(app.getString(R.string.connection_reset_done), ShadowToast.getTextOfLatestToast())
        // The report text is rebuilt after the reset and shows the new state.
        assertTrue(views.text(R.id.reportText).contains("State: WaitingForPhone"))
    }
}
