/*
 * Carries projection bytes over a claimed USB interface with bulk transfers on one IN and one OUT
 * endpoint. Reads pass through UsbTransferSemantics, so a failed read on an open transport reports
 * zero bytes, while writes return the raw bulkTransfer result. After close, reads and writes
 * return -1.
 */
package com.zalnoza.autohu.headunit.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

class UsbProjectionTransport(
    private val connection: UsbDeviceConnection,
    private val claimedInterface: UsbInterface,
    private val inEndpoint: UsbEndpoint,
    private val outEndpoint: UsbEndpoint
) : ProjectionTransport {

    override val label: String =
        "usb(interface=${claimedInterface.id},in=${inEndpoint.address},out=${outEndpoint.address})"

    @Volatile
    private var open = true

    override val isOpen: Boolean
        get() = open

    override fun read(buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        if (!open) return -1
        val result = connection.bulkTransfer(inEndpoint, buffer, length, timeoutMs)
        // The flag is read again after the transfer, so a read that fails because close ran
        // meanwhile returns the negative result rather than zero.
        return UsbTransferSemantics.normalizeRead(result, open)
    }

    override fun write(buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        if (!open) return -1
        return connection.bulkTransfer(outEndpoint, buffer, length, timeoutMs)
    }

    override fun close() {
        if (!open) return
        open = false
        // A failure to release is swallowed so the connection is still closed.
        runCatching { connection.releaseInterface(claimedInterface) }
        connection.close()
    }
}
