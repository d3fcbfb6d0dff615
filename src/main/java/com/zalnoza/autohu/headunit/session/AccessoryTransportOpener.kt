package com.zalnoza.autohu.headunit.session

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.zalnoza.autohu.headunit.transport.UsbProjectionTransport
import com.zalnoza.autohu.logging.AutoHuLogger

object AccessoryTransportOpener {
    /**
     * Claims (with force) the first vendor-specific interface that has a bulk IN and a bulk OUT
     * endpoint. Returns null, with the connection closed again, when the device cannot be opened or
     * has no such interface.
     */
    fun open(usbManager: UsbManager, device: UsbDevice): UsbProjectionTransport? {
        val connection = usbManager.openDevice(device) ?: run {
            AutoHuLogger.headUnit("Accessory transport cannot open device=${device.deviceName}")
            return null
        }
        // Interfaces are tried in index order; the first one claimed wins.
        for (index in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(index)
            if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_VENDOR_SPEC) continue
            val bulk = (0 until usbInterface.endpointCount)
                .map { usbInterface.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            // Only the first bulk endpoint in each direction is used.
            val inEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
            val outEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
            // With force set to true, a kernel driver holding the interface is detached.
            if (connection.claimInterface(usbInterface, true)) {
                return UsbProjectionTransport(connection, usbInterface, inEndpoint, outEndpoint)
            }
        }
        AutoHuLogger.headUnit("Accessory transport cannot claim a bulk interface device=${device.deviceName}")
        // The connection is closed when no interface was claimed.
        connection.close()
        return null
    }
}
