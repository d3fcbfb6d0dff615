package com.zalnoza.autohu.headunit.session

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.zalnoza.autohu.headunit.aoa.AoaAccessoryTransportProbe
import com.zalnoza.autohu.headunit.aoa.AoaAccessoryTransportResult
import com.zalnoza.autohu.logging.AutoHuLogger

/**
 * Checks that an accessory-mode phone completes the start of an Android Auto link (versions, TLS,
 * AUTH_COMPLETE) and closes the link again; the projection session repeats the same start when it
 * runs.
 */
class SessionHandshakeLab(private val context: Context, private val usbManager: UsbManager) {
    fun run(device: UsbDevice): SessionHandshakeResult {
        // Devices that are not in accessory mode or lack permission return before any interface is
        // opened.
        when (val probe = AoaAccessoryTransportProbe(usbManager).probe(device)) {
            AoaAccessoryTransportResult.NotAccessoryMode -> return SessionHandshakeResult.NotAccessoryMode
            AoaAccessoryTransportResult.PermissionMissing -> return SessionHandshakeResult.PermissionMissing
            is AoaAccessoryTransportResult.Failed -> return SessionHandshakeResult.Failed(probe.reason)
            is AoaAccessoryTransportResult.Ready -> Unit
        }
        val transport = AccessoryTransportOpener.open(usbManager, device)
            ?: return SessionHandshakeResult.Failed("Could not open the accessory interface.")
        // finally closes the transport whether perform returns or throws; an exception still
        // propagates after the close.
        return try {
            AapHandshake(context).perform(AapConnection(transport))
        } finally {
            transport.close()
            AutoHuLogger.headUnit("Session handshake lab closed ${transport.label}")
        }
    }
}
