/*
 * Asks the system for access to a USB device and reports the answer through onPermissionResult.
 * requestPermission first registers a receiver for a private action, then gives UsbManager a
 * PendingIntent carrying that action. The system adds the device and grant extras to it, and the
 * receiver passes both on. register and unregister are idempotent through the registered flag, and
 * the receiver stays registered after results arrive until unregister is called.
 */
package com.zalnoza.autohu.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.zalnoza.autohu.logging.AutoHuLogger

class UsbPermissionManager(
    private val context: Context,
    private val usbManager: UsbManager,
    private val onPermissionResult: (UsbDevice?, Boolean) -> Unit,
) {
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            if (intent.action != ACTION_USB_PERMISSION) return
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            // A missing grant extra counts as a denial.
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            AutoHuLogger.usb("USB permission result granted=$granted device=${device?.deviceName}")
            onPermissionResult(device, granted)
        }
    }

    fun register() {
        if (registered) return
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        registered = true
    }

    fun unregister() {
        if (!registered) return
        context.unregisterReceiver(receiver)
        registered = false
    }

    fun hasPermission(device: UsbDevice): Boolean =
        usbManager.hasPermission(device)

    fun requestPermission(device: UsbDevice) {
        // The receiver is registered before the request so the result broadcast is not missed, and
        // the call returns early if it is already registered.
        register()
        AutoHuLogger.usb("Requesting USB permission for ${device.deviceName}")
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            PERMISSION_REQUEST_CODE,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            // Mutable, so the system can fill in the device and the grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
        usbManager.requestPermission(device, pendingIntent)
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.zalnoza.autohu.USB_PERMISSION"
        /**
         * A fixed request code with an identical intent means repeated requests match the same
         * PendingIntent.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
    }
}
