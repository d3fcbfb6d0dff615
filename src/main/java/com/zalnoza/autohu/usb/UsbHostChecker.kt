package com.zalnoza.autohu.usb

import android.content.Context
import android.content.pm.PackageManager

/**
 * Holds no state; each call asks PackageManager again.
 */
object UsbHostChecker {
    /**
     * True when the system declares the USB host feature, which every USB call of the app needs.
     */
    fun isUsbHostAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
}
