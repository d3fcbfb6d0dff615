/*
 * Renders a USB connection snapshot as indented log text: device identity and class come first,
 * then the classifier's verdict, then each interface followed by its endpoints one level deeper.
 */
package com.zalnoza.autohu.logging

import com.zalnoza.autohu.usb.UsbConnectionSnapshot
import com.zalnoza.autohu.usb.UsbDeviceClassifier

object UsbLogFormatter {
    /**
     * One readable block per snapshot: the device line, then one line per interface and per
     * endpoint.
     */
    fun format(snapshot: UsbConnectionSnapshot?): String {
        // A null snapshot gives one fixed line instead of the block.
        if (snapshot == null) return "USB snapshot: no device"
        return buildString {
            appendLine("USB device ${snapshot.deviceName}")
            // Ids print as four zero-padded hex digits, so vendor 42 prints as 0x002A.
            appendLine("  vid=0x%04X pid=0x%04X".format(snapshot.vendorId, snapshot.productId))
            appendLine("  class=${snapshot.deviceClass} subclass=${snapshot.deviceSubclass} protocol=${snapshot.deviceProtocol}")
            appendLine("  type=${UsbDeviceClassifier.classify(snapshot)}")
            appendLine("  interfaces=${snapshot.interfaceCount}")
            snapshot.interfaces.forEach { usbInterface ->
                appendLine(
                    "  interface id=${usbInterface.id} class=${usbInterface.interfaceClass} subclass=${usbInterface.interfaceSubclass} protocol=${usbInterface.interfaceProtocol} endpoints=${usbInterface.endpointCount}"
                )
                // Endpoint addresses print as two hex digits; the newline after the last line is
                // trimmed once the block is built.
                usbInterface.endpoints.forEach { endpoint ->
                    appendLine(
                        "    endpoint addr=0x%02X dir=%s type=%s maxPacket=%d".format(
                            endpoint.address,
                            endpoint.direction,
                            endpoint.type,
                            endpoint.maxPacketSize
                        )
                    )
                }
            }
        }.trimEnd()
    }
}
