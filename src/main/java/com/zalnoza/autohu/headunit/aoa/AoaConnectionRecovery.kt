/*
 * Remembers the one device name that START_ACCESSORY was last sent to, so seeing that name again
 * means waiting for re-enumeration. Accessory detection or a matching detach clears the name.
 */
package com.zalnoza.autohu.headunit.aoa

class AoaConnectionRecovery {
    private var pendingDeviceName: String? = null

    fun decision(deviceName: String): AoaAttemptDecision =
        if (pendingDeviceName == deviceName) {
            AoaAttemptDecision.WAIT_FOR_REENUMERATION
        } else {
            AoaAttemptDecision.FIRST_ATTEMPT
        }

    fun markStartSent(deviceName: String) {
        pendingDeviceName = deviceName
    }

    fun onAccessoryDetected() {
        reset()
    }

    /**
     * A null name matches any pending device. Returns true only when a pending entry was actually
     * cleared.
     */
    fun onDetached(deviceName: String?): Boolean {
        val pending = pendingDeviceName ?: return false
        if (deviceName != null && deviceName != pending) return false
        reset()
        return true
    }

    fun reset() {
        pendingDeviceName = null
    }
}
