// A stand-in for the phone on the USB bus: normal mode, AOA switch to accessory mode, Android Auto.
package com.zalnoza.autohu.standin

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Lives on the USB bus of the host that [context] belongs to. Control and bulk transfers reach it
 * through [StandInUsbDeviceConnection]; attach and detach are sent as the system's broadcasts.
 */
class StandInPhone(private val context: Context) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    /**
     * Frames from the phone that the head unit has not read yet, one per bulk IN transfer; the
     * unread end of a frame goes back to the front.
     */
    private val toHost = LinkedBlockingDeque<ByteArray>()
    private val readLock = Any()

    private var device: UsbDevice? = null
    private var accessoryMode = false
    private var reenumerationPending = false
    private val strings = sortedMapOf<Int, String>()

    /** False makes the phone stall GET_PROTOCOL (-1), as a phone without AOA support does. */
    @Volatile
    var answersGetProtocol = true

    /** The phone's Android Auto side: its records and the test's own calls into the session. */
    val aap = StandInAapPhone(context, toHost::put, toHost::clear)

    init {
        StandInUsbHost.useDefaults(context)
    }

    /** The device currently on the bus, or null while unplugged. */
    val currentDevice: UsbDevice? get() = synchronized(lock) { device }

    val isAccessoryMode: Boolean get() = synchronized(lock) { device != null && accessoryMode }

    /** The AOA identity strings received, by index (0 manufacturer ... 5 serial). */
    val accessoryStrings: Map<Int, String> get() = synchronized(lock) { strings.toMap() }

    /** Puts the phone on the bus in normal mode (no permission yet) and broadcasts ACTION_USB_DEVICE_ATTACHED. */
    fun plugIn(): UsbDevice {
        unplug()
        val phone = StandInUsbDevices.phone(StandInUsbHost.nextDeviceName())
        synchronized(lock) { strings.clear() }
        attach(phone, accessory = false)
        return phone
    }

    /** Takes the current device off the bus and broadcasts ACTION_USB_DEVICE_DETACHED; a pending re-enumeration is dropped. */
    fun unplug() {
        mainHandler.removeCallbacksAndMessages(null)
        synchronized(lock) { reenumerationPending = false }
        detach()
    }

    /** Calls [sendShutdownRequest][StandInAapPhone.sendShutdownRequest] of the running session. */
    fun sendShutdownRequest() = aap.sendShutdownRequest()

    internal fun isOnBus(deviceName: String): Boolean = synchronized(lock) { device?.deviceName == deviceName }

    internal fun controlTransfer(deviceName: String, requestType: Int, request: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int): Int {
        synchronized(lock) {
            if (device?.deviceName != deviceName || accessoryMode) return -1
            return when {
                requestType == AOA_IN && request == AOA_GET_PROTOCOL -> {
                    if (!answersGetProtocol || buffer == null || length < 2) return -1
                    buffer[offset] = AOA_PROTOCOL_VERSION.toByte()
                    buffer[offset + 1] = (AOA_PROTOCOL_VERSION shr 8).toByte()
                    2
                }
                requestType == AOA_OUT && request == AOA_SEND_STRING -> {
                    if (buffer == null || index !in 0..5) return -1
                    val bytes = buffer.copyOfRange(offset, offset + length)
                    strings[index] = bytes.takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.UTF_8)
                    length
                }
                requestType == AOA_OUT && request == AOA_START_ACCESSORY -> {
                    if (!reenumerationPending) {
                        reenumerationPending = true
                        mainHandler.postDelayed({ detach() }, DROP_OFF_DELAY_MS)
                        mainHandler.postDelayed({ attachAccessory() }, COME_BACK_DELAY_MS)
                    }
                    0
                }
                else -> -1
            }
        }
    }

    /** A bulk OUT write: the phone handles the frames before it returns, its answers queue for bulk IN. */
    internal fun write(deviceName: String, buffer: ByteArray, offset: Int, length: Int): Int {
        if (!isOnBus(deviceName) || !isAccessoryMode) return -1
        aap.onHostBytes(buffer.copyOfRange(offset, offset + length))
        return length
    }

    /**
     * A bulk IN read: waits up to [timeoutMs] of real time (0 waits until data comes or [stillOpen]
     * turns false) and returns -1 when nothing came. A buffer smaller than the pending frame gets
     * its start; the rest is returned by the next read.
     */
    internal fun read(deviceName: String, buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int, stillOpen: () -> Boolean): Int {
        synchronized(readLock) {
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
            var chunk: ByteArray? = null
            while (chunk == null) {
                if (!stillOpen() || !isOnBus(deviceName) || !isAccessoryMode) return -1
                val left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                if (timeoutMs > 0 && left <= 0) return -1
                val wait = if (timeoutMs > 0) minOf(left, POLL_SLICE_MS) else POLL_SLICE_MS
                chunk = toHost.pollFirst(wait, TimeUnit.MILLISECONDS)
            }
            val count = minOf(length, chunk.size)
            System.arraycopy(chunk, 0, buffer, offset, count)
            if (count < chunk.size) toHost.offerFirst(chunk.copyOfRange(count, chunk.size))
            return count
        }
    }

    private fun attachAccessory() {
        synchronized(lock) { reenumerationPending = false }
        attach(StandInUsbDevices.accessory(StandInUsbHost.nextDeviceName()), accessory = true)
    }

    private fun attach(newDevice: UsbDevice, accessory: Boolean) {
        synchronized(lock) {
            device = newDevice
            accessoryMode = accessory
        }
        toHost.clear()
        StandInUsbHost.attach(this, newDevice)
        shadowOf(usbManager).addOrUpdateUsbDevice(newDevice, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, newDevice))
    }

    private fun detach() {
        val gone = synchronized(lock) { device.also { device = null } } ?: return
        toHost.clear()
        shadowOf(usbManager).removeUsbDevice(gone)
        StandInUsbHost.detach(gone)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, gone))
    }

    private companion object {
        const val AOA_IN = 0xC0
        const val AOA_OUT = 0x40
        const val AOA_GET_PROTOCOL = 51
        const val AOA_SEND_STRING = 52
        const val AOA_START_ACCESSORY = 53
        const val AOA_PROTOCOL_VERSION = 2
        const val DROP_OFF_DELAY_MS = 150L
        const val COME_BACK_DELAY_MS = 300L
        const val POLL_SLICE_MS = 50L
    }
}
