/*
 * Runs one USB accessory negotiation. It opens a connection with retries, reads the accessory
 * protocol version, sends six identity strings, and then issues START_ACCESSORY. attempt runs the
 * private helpers in that order on one connection, and its finally block closes that connection
 * once it has been opened. Retries block the calling thread with SystemClock.sleep, and outcomes
 * come back as AoaNegotiationResult values.
 */
package com.zalnoza.autohu.headunit.aoa

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.SystemClock
import com.zalnoza.autohu.logging.AutoHuLogger

class AoaNegotiationController(
    private val usbManager: UsbManager,
) {
    /**
     * Returns early, without opening anything, when the device is null or permission is missing.
     * Exceptions from the helpers, including the one sendString raises, become Failed with the
     * exception message, or a fallback text when the message is null.
     */
    fun attempt(
        device: UsbDevice?,
        identity: AoaAccessoryIdentity = AoaAccessoryIdentity.profiles.first(),
    ): AoaNegotiationResult {
        if (device == null) {
            AutoHuLogger.aoa("AOA not attempted: no USB device")
            return AoaNegotiationResult.UsbNotAvailable
        }
        if (!usbManager.hasPermission(device)) {
            AutoHuLogger.aoa("AOA not attempted: permission missing")
            return AoaNegotiationResult.PermissionMissing
        }

        val totalStartedAt = SystemClock.elapsedRealtime()
        // The start timestamp in hex serves as an id that ties this attempt's log lines together;
        // for example, 1000 ms gives "3e8".
        val attemptId = totalStartedAt.toString(16)
        // The elvis return sits outside the try, so nothing is closed for a connection that never
        // opened.
        val connection = openDeviceWithRetry(device)
            ?: return AoaNegotiationResult.Failed("UsbDeviceConnection could not be opened.")
        AutoHuLogger.aoa("AOA attempt id=$attemptId opened device=${device.deviceName}")

        return try {
            val buffer = ByteArray(2)
            val protocol = readAccessoryProtocol(buffer, connection)
            // readAccessoryProtocol returns -1 once its retries run out, and a reported version of
            // 0 is rejected here too.
            if (protocol <= 0) {
                val reason = "Device did not report valid AOA support. protocol=$protocol"
                AutoHuLogger.aoa(reason)
                return AoaNegotiationResult.Failed(reason)
            }

            sendAccessoryIdentity(connection, identity)
            val startResult = connection.controlTransfer(
                AoaConstants.REQUEST_TYPE_OUT_VENDOR,
                AoaConstants.AOA_START_ACCESSORY,
                0,
                0,
                ByteArray(0),
                0,
                AoaConstants.CONTROL_TIMEOUT_MS,
            )
            // Any non-negative result counts as sent. As the message says, the phone may
            // disconnect and come back in accessory mode, so Attempted only means the request went
            // out.
            if (startResult >= 0) {
                val elapsedBeforeStart = SystemClock.elapsedRealtime() - totalStartedAt
                val message = "AOA profile=${identity.label}; protocol=$protocol; START_ACCESSORY result=$startResult. If accepted, the phone may disconnect and reconnect in accessory mode. This does not confirm Android Auto."
                AutoHuLogger.aoa("$message attemptId=$attemptId startSentElapsedMs=$elapsedBeforeStart postStartSettleMs=${AoaConstants.POST_START_SETTLE_DELAY_MS}")
                // Blocks for 500 ms before returning, and so before the finally block closes the
                // connection.
                SystemClock.sleep(AoaConstants.POST_START_SETTLE_DELAY_MS)
                AoaNegotiationResult.Attempted(
                    protocol = protocol,
                    startResult = startResult,
                    profileLabel = identity.label,
                    message = message,
                )
            } else {
                val reason = "AOA START_ACCESSORY failed result=$startResult"
                AutoHuLogger.aoa(reason)
                AoaNegotiationResult.Failed(reason)
            }
        } catch (throwable: Throwable) {
            AutoHuLogger.aoa("AOA attempt failed", throwable)
            AoaNegotiationResult.Failed(throwable.message ?: "Unknown AOA negotiation error.")
        } finally {
            AutoHuLogger.aoa("AOA attempt id=$attemptId closing connection totalElapsedMs=${SystemClock.elapsedRealtime() - totalStartedAt}")
            connection.close()
        }
    }

    /**
     * Makes up to three openDevice calls, 250 ms apart, with no sleep after the last call, so it
     * waits at most 500 ms before returning null.
     */
    private fun openDeviceWithRetry(device: UsbDevice): UsbDeviceConnection? {
        repeat(AoaConstants.OPEN_DEVICE_ATTEMPTS) { attempt ->
            val connection = usbManager.openDevice(device)
            AutoHuLogger.aoa("AOA openDevice attempt=${attempt + 1}/${AoaConstants.OPEN_DEVICE_ATTEMPTS} success=${connection != null} device=${device.deviceName}")
            if (connection != null) return connection
            if (attempt < AoaConstants.OPEN_DEVICE_ATTEMPTS - 1) {
                SystemClock.sleep(AoaConstants.OPEN_DEVICE_RETRY_DELAY_MS)
            }
        }
        return null
    }

    /**
     * Fills the caller's two-byte buffer and returns the decoded version, or -1 after five tries.
     */
    private fun readAccessoryProtocol(
        buffer: ByteArray,
        connection: UsbDeviceConnection,
    ): Int {
        repeat(AoaConstants.GET_PROTOCOL_ATTEMPTS) { attempt ->
            buffer.fill(0)
            val transferred = connection.controlTransfer(
                AoaConstants.REQUEST_TYPE_IN_VENDOR,
                AoaConstants.AOA_GET_PROTOCOL,
                0,
                0,
                buffer,
                buffer.size,
                AoaConstants.CONTROL_TIMEOUT_MS,
            )
            AutoHuLogger.aoa("AOA GET_PROTOCOL attempt=${attempt + 1} transferred=$transferred bytes=${buffer.joinToString(" ") { "%02X".format(it) }}")
            // Only a full two-byte reply is accepted, and short or negative results are retried.
            // For example, the bytes 02 00 decode to version 2.
            if (transferred == 2) {
                // Protocol version arrives as a little-endian 16-bit value.
                return (buffer[1].toInt() and 0xff shl 8) or (buffer[0].toInt() and 0xff)
            }
            // This loop also sleeps after the final failed try, so five failures spend 1250 ms
            // sleeping before -1 is returned.
            SystemClock.sleep(AoaConstants.GET_PROTOCOL_RETRY_DELAY_MS)
        }
        return -1
    }

    /**
     * Sends the six strings in order, from manufacturer to serial. The first string that cannot be
     * sent throws, which skips the remaining strings and the start request.
     */
    private fun sendAccessoryIdentity(
        connection: UsbDeviceConnection,
        identity: AoaAccessoryIdentity,
    ) {
        AutoHuLogger.aoa("AOA using identity profile=${identity.label}")
        sendString(connection, AoaConstants.STRING_MANUFACTURER, identity.manufacturer)
        sendString(connection, AoaConstants.STRING_MODEL, identity.model)
        sendString(connection, AoaConstants.STRING_DESCRIPTION, identity.description)
        sendString(connection, AoaConstants.STRING_VERSION, identity.version)
        sendString(connection, AoaConstants.STRING_URI, identity.uri)
        sendString(connection, AoaConstants.STRING_SERIAL, identity.serial)
    }

    private fun sendString(
        connection: UsbDeviceConnection,
        index: Int,
        value: String,
    ) {
        val bytes = AoaStringEncoder.encode(value)
        var lastResult = -1
        repeat(AoaConstants.SEND_STRING_ATTEMPTS) { attempt ->
            lastResult = connection.controlTransfer(
                AoaConstants.REQUEST_TYPE_OUT_VENDOR,
                AoaConstants.AOA_SEND_STRING,
                0,
                index,
                bytes,
                bytes.size,
                AoaConstants.CONTROL_TIMEOUT_MS,
            )
            AutoHuLogger.aoa("AOA send string index=$index attempt=${attempt + 1} valueLength=${bytes.size} result=$lastResult")
            // Success requires the device to accept every encoded byte. A partial or failed
            // transfer is retried up to three times, 100 ms apart.
            if (lastResult == bytes.size) return
            if (attempt < AoaConstants.SEND_STRING_ATTEMPTS - 1) {
                SystemClock.sleep(AoaConstants.SEND_STRING_RETRY_DELAY_MS)
            }
        }
        // error throws IllegalStateException, and the catch in attempt turns it into Failed.
        error("AOA identity string $index could not be transferred")
    }
}
