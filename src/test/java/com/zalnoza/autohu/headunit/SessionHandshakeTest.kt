/*
 * Before each test, HeadUnitConnectionController's state is reset, a StandInPhone is plugged in
 * normal mode with permission, and a manual attempt switches it into accessory mode. Each test
 * then gives the re-enumerated accessory device either to the controller or straight to
 * SessionHandshakeLab, checks the result type and code, and checks what the phone side saw of the
 * handshake.
 */
package com.zalnoza.autohu.headunit

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.zalnoza.autohu.headunit.session.SessionHandshakeLab
import com.zalnoza.autohu.headunit.session.SessionHandshakeResult
import com.zalnoza.autohu.standin.StandInPhone
import com.zalnoza.autohu.standin.StandInUsbHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionHandshakeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private lateinit var phone: StandInPhone

    @Before
    fun switchPhoneToAccessoryMode() {
        // The controller keeps state across tests, so each test starts from a reset.
        HeadUnitConnectionController.resetForUserRequest()
        phone = StandInPhone(app)
        val normal = phone.plugIn()
        // The true argument grants permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(normal, true)
        HeadUnitConnectionController.attemptManual(app, usbManager, normal)
        assertTrue(StandInUsbHost.runUntil { phone.isAccessoryMode })
    }

    /**
     * After the switch, the phone shows up as a new device. That device is read from
     * phone.currentDevice and given permission too.
     */
    private fun accessoryWithPermission(): UsbDevice =
        phone.currentDevice!!.also { shadowOf(usbManager).addOrUpdateUsbDevice(it, true) }

    @Test
    fun accessoryCompletesTheHandshakeThroughTheController() {
        val result = HeadUnitConnectionController.attemptManual(app, usbManager, accessoryWithPermission())
        assertTrue(result.detail, result.success)
        assertEquals(HeadUnitConnectionState.AccessoryTransportReady, HeadUnitConnectionController.state)
        assertTrue(phone.aap.tlsHandshakeCompleted)
        assertTrue(phone.aap.authCompleteSeen)
    }

    @Test
    fun handshakeFailsWhenThePhoneIgnoresTheVersionRequest() {
        phone.aap.answersVersionRequest = false
        val result = SessionHandshakeLab(app, usbManager).run(accessoryWithPermission())
        assertTrue(result is SessionHandshakeResult.Failed)
        assertEquals("AAP_VERSION_NOT_OBSERVED", (result as SessionHandshakeResult.Failed).code)
        // Three version requests reached the phone before the lab gave up with
        // AAP_VERSION_NOT_OBSERVED.
        assertEquals(3, phone.aap.versionRequestCount)
    }

    @Test
    fun normalModePhoneIsNotAnAccessory() {
        // A second phone that stays in normal mode; the lab must tell it apart from an accessory
        // without starting a handshake.
        val normal = StandInPhone(app).plugIn().also { shadowOf(usbManager).addOrUpdateUsbDevice(it, true) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SessionHandshakeResult.NotAccessoryMode, SessionHandshakeLab(app, usbManager).run(normal))
    }
}
