// A stand-in for the host system's USB side: the bus the phones sit on, the USB permission dialog, the USB host feature.
package com.zalnoza.autohu.standin

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * State belongs to the current application: the first use in a test (a new StandInPhone or any
 * member here) starts an empty bus with no permission dialog showing and turns the USB host
 * feature on.
 */
object StandInUsbHost {
    private class Bus(val application: Application) {
        val phones = mutableMapOf<String, StandInPhone>()
        val permissionRequests = mutableListOf<Pair<UsbDevice, PendingIntent>>()
        var deviceNumber = 1
    }

    private var bus: Bus? = null

    /** The devices whose permission dialog is showing, oldest first. */
    val pendingPermissionDevices: List<UsbDevice>
        get() = synchronized(this) { currentBus().permissionRequests.map { it.first }.distinct() }

    /** Taps OK on every permission dialog showing: grants the permission and sends each result (granted). */
    fun approvePermission(): Boolean = answerPermission(granted = true)

    /** Taps Cancel on every permission dialog showing: sends each result (not granted). */
    fun denyPermission(): Boolean = answerPermission(granted = false)

    /** Declares the host's USB host feature (on by default; a head unit has it). */
    fun setUsbHostFeature(context: Context, available: Boolean) {
        currentBusFor(context)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, available)
    }

    /**
     * Runs the main looper in small steps of looper time while real time passes, so worker threads
     * progress too, until [condition] holds (true) or [timeoutMs] of real time passed (false).
     * Call it on the main (test) thread.
     */
    fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.nanoTime() + Duration.ofMillis(timeoutMs).toNanos()
        while (true) {
            looper.idle()
            if (condition()) return true
            if (System.nanoTime() >= deadline) return false
            looper.idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        }
    }

    internal fun useDefaults(context: Context) {
        currentBusFor(context)
    }

    internal fun nextDeviceName(): String = synchronized(this) {
        val bus = currentBus()
        bus.deviceNumber++
        "/dev/bus/usb/001/%03d".format(bus.deviceNumber)
    }

    internal fun attach(phone: StandInPhone, device: UsbDevice) = synchronized(this) {
        currentBus().phones[device.deviceName] = phone
    }

    internal fun detach(device: UsbDevice) = synchronized(this) {
        val bus = currentBus()
        bus.phones.remove(device.deviceName)
        bus.permissionRequests.removeAll { it.first.deviceName == device.deviceName }
    }

    internal fun phoneFor(deviceName: String?): StandInPhone? = synchronized(this) { currentBus().phones[deviceName] }

    /** UsbManager.requestPermission: answers at once when already granted, otherwise shows the dialog. */
    internal fun requestPermission(device: UsbDevice, intent: PendingIntent, alreadyGranted: Boolean) {
        if (alreadyGranted) {
            sendPermissionResult(device, intent, granted = true)
            return
        }
        synchronized(this) { currentBus().permissionRequests += device to intent }
    }

    private fun answerPermission(granted: Boolean): Boolean {
        val requests = synchronized(this) {
            val bus = currentBus()
            bus.permissionRequests.toList().also { bus.permissionRequests.clear() }
        }
        val application = RuntimeEnvironment.getApplication()
        val usbManager = application.getSystemService(Context.USB_SERVICE) as UsbManager
        for ((device, intent) in requests) {
            if (granted && usbManager.deviceList.containsKey(device.deviceName)) {
                shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
            }
            sendPermissionResult(device, intent, granted)
        }
        return requests.isNotEmpty()
    }

    /** The system fills the result into the app's PendingIntent (extras only reach a mutable one). */
    private fun sendPermissionResult(device: UsbDevice, intent: PendingIntent, granted: Boolean) {
        val result = Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        intent.send(RuntimeEnvironment.getApplication(), 0, result)
    }

    private fun currentBus(): Bus = currentBusFor(RuntimeEnvironment.getApplication())

    private fun currentBusFor(context: Context): Bus = synchronized(this) {
        val application = context.applicationContext as Application
        bus?.takeIf { it.application === application } ?: Bus(application).also {
            bus = it
            shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        }
    }

    private const val STEP_MS = 10L
}
