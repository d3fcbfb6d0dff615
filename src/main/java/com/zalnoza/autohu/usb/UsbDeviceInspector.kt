/*
 * Copies a UsbDevice's identifiers, class codes, interfaces and endpoints into plain snapshot
 * objects, so the rest of the USB code can examine them without the live device. inspect walks the
 * interfaces by index and, within each one, the endpoints by index, keeping their order.
 * directionName and typeName turn the endpoint constants into text.
 */
package com.zalnoza.autohu.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint

object UsbDeviceInspector {

    fun inspect(device: UsbDevice): UsbConnectionSnapshot {
        val interfaces = buildList {
            for (interfaceIndex in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(interfaceIndex)

                // Endpoints are read per interface, so each UsbInterfaceSnapshot holds only its
                // own endpoints, and its endpointCount matches the size of that list.
                val endpoints = buildList {
                    for (endpointIndex in 0 until usbInterface.endpointCount) {
                        val endpoint = usbInterface.getEndpoint(endpointIndex)

                        add(
                            UsbEndpointSnapshot(
                                address = endpoint.address,
                                direction = directionName(endpoint),
                                type = typeName(endpoint),
                                maxPacketSize = endpoint.maxPacketSize
                            )
                        )
                    }
                }

                add(
                    UsbInterfaceSnapshot(
                        id = usbInterface.id,
                        interfaceClass = usbInterface.interfaceClass,
                        interfaceSubclass = usbInterface.interfaceSubclass,
                        interfaceProtocol = usbInterface.interfaceProtocol,
                        endpointCount = usbInterface.endpointCount,
                        endpoints = endpoints
                    )
                )
            }
        }

        return UsbConnectionSnapshot(
            vendorId = device.vendorId,
            productId = device.productId,
            deviceName = device.deviceName,
            deviceClass = device.deviceClass,
            deviceSubclass = device.deviceSubclass,
            deviceProtocol = device.deviceProtocol,
            interfaceCount = device.interfaceCount,
            interfaces = interfaces
        )
    }

    private fun directionName(endpoint: UsbEndpoint): String {
        // Values other than USB_DIR_IN and USB_DIR_OUT keep their raw number; for example, a
        // direction of 5 becomes "UNKNOWN(5)".
        return when (endpoint.direction) {
            UsbConstants.USB_DIR_IN -> "IN"
            UsbConstants.USB_DIR_OUT -> "OUT"
            else -> "UNKNOWN(${endpoint.direction})"
        }
    }

    private fun typeName(endpoint: UsbEndpoint): String {
        // Unmatched types are kept as UNKNOWN followed by the raw number in parentheses, so
        // unexpected values stay visible in the snapshot.
        return when (endpoint.type) {
            UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "CONTROL"
            UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISOCHRONOUS"
            UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
            UsbConstants.USB_ENDPOINT_XFER_INT -> "INTERRUPT"
            else -> "UNKNOWN(${endpoint.type})"
        }
    }
}
