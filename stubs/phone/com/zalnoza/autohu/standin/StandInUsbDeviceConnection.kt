// A stand-in for the USB device connection: hands control and bulk transfers to the stand-in phone on the opened device.
package com.zalnoza.autohu.standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * Replaces Robolectric's UsbDeviceConnection shadow (registered in robolectric.properties). A
 * connection to a device that has left the bus, or a closed one, fails every transfer with -1.
 */
@Implements(UsbDeviceConnection::class)
class StandInUsbDeviceConnection {
    @field:RealObject
    private lateinit var realConnection: UsbDeviceConnection

    @Volatile
    private var closed = false

    private val deviceName: String?
        get() = ReflectionHelpers.getField<UsbDevice?>(realConnection, "mDevice")?.deviceName

    private fun phone(): StandInPhone? = if (closed) null else StandInUsbHost.phoneFor(deviceName)

    @Implementation
    protected fun claimInterface(usbInterface: UsbInterface?, force: Boolean): Boolean = usbInterface != null && phone() != null

    @Implementation
    protected fun releaseInterface(usbInterface: UsbInterface?): Boolean = usbInterface != null && phone() != null

    @Implementation
    protected fun close() {
        closed = true
    }

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        controlTransfer(requestType, request, value, index, buffer, 0, length, timeout)

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
        val name = deviceName ?: return -1
        // Unlike Android, which sends value in the request's setup packet and stops waiting after
        // timeout milliseconds, this stub passes neither value nor timeout to the phone.
        return phone()?.controlTransfer(name, requestType, request, index, buffer, offset, length) ?: -1
    }

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val name = deviceName ?: return -1
        val phone = phone() ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            phone.read(name, buffer, offset, length, timeout) { !closed }
        } else {
            // Unlike Android's bulkTransfer, which stops waiting after timeout milliseconds, this
            // stub ignores timeout on writes.
            phone.write(name, buffer, offset, length)
        }
    }
}
