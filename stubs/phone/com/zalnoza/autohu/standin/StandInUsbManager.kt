// A stand-in for the system's USB service behind UsbManager: opens only devices on the bus, and takes permission requests to the dialog.
package com.zalnoza.autohu.standin

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/** Robolectric's own UsbManager shadow, plus what the stand-in phone and its host need. */
@Implements(UsbManager::class)
class StandInUsbManager : ShadowUsbManager() {
    /**
     * As the system does, a device that is no longer on the bus cannot be opened. A stand-in phone
     * is looked up in [StandInUsbHost], which worker threads may read while the bus changes.
     */
    @Implementation
    override fun openDevice(device: UsbDevice?): UsbDeviceConnection? {
        if (device == null) return null
        val onBus = StandInUsbHost.phoneFor(device.deviceName) != null || deviceList.containsKey(device.deviceName)
        return if (onBus) super.openDevice(device) else null
    }

    /** The request goes to [StandInUsbHost], which answers it when the dialog is approved or denied. */
    @Implementation
    protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        StandInUsbHost.requestPermission(device, intent, hasPermission(device))
    }
}
