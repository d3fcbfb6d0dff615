/*
 * Watches USB attach and detach broadcasts and forwards each event to a Listener, followed by a
 * fresh full device list read from UsbManager. start registers the receiver at most once, guarded
 * by the registered flag, but pushes the current list on every call, so the listener gets an
 * initial snapshot. stop unregisters only while registered. The receiver is kept in a field so
 * that the same instance is registered and unregistered.
 */
package com.zalnoza.autohu.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.zalnoza.autohu.logging.AutoHuLogger

class UsbDeviceMonitor(
    private val context: Context,
    private val usbManager: UsbManager,
    private val listener: Listener,
) {
    interface Listener {
        fun onUsbDeviceAttached(device: UsbDevice?)
        fun onUsbDeviceDetached(device: UsbDevice?)
        fun onUsbDevicesChanged(devices: List<UsbDevice>)
    }

    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            // The device is passed through as null when the intent carries no device extra, and
            // actions other than the two below are ignored.
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    AutoHuLogger.usb("USB device attached ${device?.deviceName}")
                    listener.onUsbDeviceAttached(device)
                    listener.onUsbDevicesChanged(currentDevices())
                }

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    AutoHuLogger.usb("USB device detached ${device?.deviceName}")
                    listener.onUsbDeviceDetached(device)
                    listener.onUsbDevicesChanged(currentDevices())
                }
            }
        }
    }

    fun start() {
        if (!registered) {
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            // From API 33 a runtime receiver must state its export flag, and RECEIVER_NOT_EXPORTED
            // keeps it from receiving broadcasts sent by other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            registered = true
        }

        // This runs even when already registered, so each start call re-sends the list.
        val devices = currentDevices()
        AutoHuLogger.usb("USB monitor started devices=${devices.size}")
        listener.onUsbDevicesChanged(devices)
    }

    fun stop() {
        // Without this guard a second stop would call unregisterReceiver on an unregistered
        // receiver, which throws IllegalArgumentException.
        if (!registered) return
        context.unregisterReceiver(receiver)
        registered = false
    }

    /**
     * This copies the values of a map keyed by device name and is empty when nothing is attached.
     */
    fun currentDevices(): List<UsbDevice> =
        usbManager.deviceList.values.toList()
}
