// The stand-in phone's USB descriptors (normal mode and accessory mode), built as the system builds UsbDevice.
package com.zalnoza.autohu.standin

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.lang.reflect.Proxy

internal object StandInUsbDevices {
    const val VENDOR_GOOGLE = 0x18D1
    const val PRODUCT_PHONE = 0x4EE1
    const val PRODUCT_ACCESSORY = 0x2D01
    const val SERIAL = "STANDIN0001"

    private const val BULK = UsbConstants.USB_ENDPOINT_XFER_BULK

    /** A phone in normal mode: an MTP interface and an ADB interface. */
    fun phone(name: String): UsbDevice = device(
        name,
        PRODUCT_PHONE,
        "Stand-in Phone",
        usbInterface(0, "MTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1, endpoint(0x81, BULK), endpoint(0x01, BULK), endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT)),
        usbInterface(1, "ADB Interface", UsbConstants.USB_CLASS_VENDOR_SPEC, 66, 1, endpoint(0x83, BULK), endpoint(0x02, BULK)),
    )

    /** The same phone in accessory mode: one vendor-specific interface with a bulk IN and a bulk OUT endpoint. */
    fun accessory(name: String): UsbDevice = device(
        name,
        PRODUCT_ACCESSORY,
        "Android Accessory Interface",
        usbInterface(0, "Android Accessory Interface", UsbConstants.USB_CLASS_VENDOR_SPEC, 255, 0, endpoint(0x81, BULK), endpoint(0x01, BULK)),
    )

    private fun endpoint(address: Int, type: Int) = UsbEndpoint(address, type, 512, 0)

    private fun usbInterface(id: Int, name: String, usbClass: Int, subclass: Int, protocol: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, 0, name, usbClass, subclass, protocol).apply { setEndpoints(arrayOf(*endpoints)) }

    private fun device(name: String, productId: Int, product: String, vararg interfaces: UsbInterface): UsbDevice {
        val configuration = UsbConfiguration(1, "Default", 0x80, 250).apply { setInterfaces(arrayOf(*interfaces)) }
        // The serial reader answers every caller, unlike the system's, where getSerialNumber
        // throws SecurityException for an app without permission to the device.
        return UsbDevice.Builder(
            name, VENDOR_GOOGLE, productId, 0, 0, 0,
            "Stand-in", product, "1.00", arrayOf(configuration), SERIAL,
            false, false, false, false, false,
        ).build(serialReader)
    }

    /** The system's serial-number service, answering this phone's serial. */
    private val serialReader: IUsbSerialReader = Proxy.newProxyInstance(
        IUsbSerialReader::class.java.classLoader,
        arrayOf(IUsbSerialReader::class.java),
    ) { proxy, method, args ->
        when (method.name) {
            "getSerial" -> SERIAL
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "StandInSerialReader"
            else -> null
        }
    } as IUsbSerialReader
}
