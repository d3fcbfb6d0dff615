/*
 * Checks whether a USB device is already in Android Open Accessory mode and whether its bulk
 * transport can be opened, returning a result instead of throwing. probe filters by ids and
 * permission, opens the device, claims a vendor-specific interface, finds bulk IN and OUT
 * endpoints and briefly polls IN. The connection is opened and closed within the one call, so
 * nothing stays open for later transfers.
 */
package com.zalnoza.autohu.headunit.aoa

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

import com.zalnoza.autohu.logging.AutoHuLogger

class AoaAccessoryTransportProbe(
    private val usbManager: UsbManager,
) {
    companion object {
        private const val ACCESSORY_VID = 0x18D1
        /**
         * These are Google's vendor id and the six product ids a device reports once in accessory
         * mode; any other pair counts as not in accessory mode.
         */
        private val AOA_PRODUCT_IDS = setOf(0x2D00, 0x2D01, 0x2D02, 0x2D03, 0x2D04, 0x2D05)
    }

    fun probe(device: UsbDevice?): AoaAccessoryTransportResult {
        // A null device gives the same result as a non-accessory one, not an error.
        if (device == null || device.vendorId != ACCESSORY_VID || device.productId !in AOA_PRODUCT_IDS) {
            return AoaAccessoryTransportResult.NotAccessoryMode
        }

        // Missing permission is reported as its own result, separate from failure, and is checked
        // before any open is tried.
        if (!usbManager.hasPermission(device)) {
            return AoaAccessoryTransportResult.PermissionMissing
        }

        // If open fails, this returns before the try block, so there is no connection to close.
        val connection = usbManager.openDevice(device)
            ?: return AoaAccessoryTransportResult.Failed("Could not open AOA accessory device.")

        try {
            val interfaces = (0 until device.interfaceCount).map { index -> device.getInterface(index) }
            // This takes the first match in interface order; the endpoint count only screens
            // candidates, and the bulk check happens below.
            val accessoryInterface = interfaces.firstOrNull { usbInterface ->
                usbInterface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                    usbInterface.endpointCount >= 2
            } ?: return AoaAccessoryTransportResult.Failed("No accessory bulk interface found.")

            // Passing true forces any kernel driver holding the interface to detach.
            if (!connection.claimInterface(accessoryInterface, true)) {
                return AoaAccessoryTransportResult.Failed("Could not claim accessory interface ${accessoryInterface.id}.")
            }

            // Each direction takes the first bulk endpoint, so an interface whose second endpoint
            // is interrupt-type fails the check below.
            val inEndpoint = (0 until accessoryInterface.endpointCount)
                .map { index -> accessoryInterface.getEndpoint(index) }
                .firstOrNull { endpoint ->
                    endpoint.direction == UsbConstants.USB_DIR_IN &&
                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                }
            val outEndpoint = (0 until accessoryInterface.endpointCount)
                .map { index -> accessoryInterface.getEndpoint(index) }
                .firstOrNull { endpoint ->
                    endpoint.direction == UsbConstants.USB_DIR_OUT &&
                        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                }

            if (inEndpoint == null || outEndpoint == null) {
                return AoaAccessoryTransportResult.Failed("Accessory bulk IN/OUT endpoints are not both present.")
            }

            // This runs before the message is built and blocks for up to about 1200ms when nothing
            // arrives.
            val inboundProbeSummary = readShortInboundProbe(connection = connection, inEndpoint = inEndpoint)

            val message = buildString {
                append("AOA accessory transport ready. ")
                append("interface=${accessoryInterface.id}, ")
                append("in=${endpointSummary(inEndpoint)}, ")
                append("out=${endpointSummary(outEndpoint)}. ")
                append(inboundProbeSummary)
            }

            AutoHuLogger.aoa(message)
            return AoaAccessoryTransportResult.Ready(message)
        } catch (error: Throwable) {
            AutoHuLogger.aoa("AOA accessory transport probe failed", error)
            return AoaAccessoryTransportResult.Failed(
                error.message ?: "Unknown accessory transport error."
            )
        } finally {
            // This runs on every return inside try, including the early Failed ones, so this call
            // never leaves the device open.
            connection.close()
        }
    }

    private fun endpointSummary(endpoint: UsbEndpoint): String {
        return "addr=${endpoint.address}, maxPacket=${endpoint.maxPacketSize}"
    }

    // Polls the IN endpoint six times with a 200ms timeout and summarizes whatever arrives.
    private fun readShortInboundProbe(
        connection: UsbDeviceConnection,
        inEndpoint: UsbEndpoint,
    ): String {
        val buffer = ByteArray(512)
        val packets = mutableListOf<String>()

        repeat(6) {
            // The call returns the byte count, or a negative value on timeout or error, which is
            // dropped.
            val read = connection.bulkTransfer(inEndpoint, buffer, buffer.size, 200)
            if (read > 0) {
                // The buffer is reused, so each chunk is copied out before the next read
                // overwrites it.
                val chunk = buffer.copyOf(read)
                packets += chunk.toHexPreview()
            }
        }

        // The result is empty only when all six reads got nothing; 6 × 200ms gives the 1200ms in
        // the text.
        return if (packets.isEmpty()) {
            "Inbound probe: no bytes observed in 1200ms."
        } else {
            "Inbound probe: ${packets.size} packet(s), preview=${packets.joinToString(" | ")}"
        }
    }

    private fun ByteArray.toHexPreview(): String {
        val maxBytes = 64
        // On a Byte, %02X prints its unsigned value, so -1 becomes FF.
        val preview = take(maxBytes).joinToString(" ") { byte -> "%02X".format(byte) }
        // For example, 100 bytes shows the first 64 followed by " ... (100 bytes)", while 10 bytes
        // shows all of them followed by " (10 bytes)".
        val suffix = if (size > maxBytes) " ... ($size bytes)" else " ($size bytes)"
        return preview + suffix
    }
}
