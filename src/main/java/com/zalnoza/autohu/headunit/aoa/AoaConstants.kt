/*
 * USB vendor request codes, timeouts, retry counts with their delays, and identity string indices
 * used during accessory negotiation.
 */
package com.zalnoza.autohu.headunit.aoa

object AoaConstants {
    /**
     * These are standard bmRequestType values: 0xC0 is a device-to-host vendor request and 0x40 is
     * a host-to-device vendor request.
     */
    const val REQUEST_TYPE_IN_VENDOR = 0xC0
    const val REQUEST_TYPE_OUT_VENDOR = 0x40

    const val AOA_GET_PROTOCOL = 51
    const val AOA_SEND_STRING = 52
    const val AOA_START_ACCESSORY = 53

    const val CONTROL_TIMEOUT_MS = 1000

    const val GET_PROTOCOL_ATTEMPTS = 5
    const val GET_PROTOCOL_RETRY_DELAY_MS = 250L
    const val OPEN_DEVICE_ATTEMPTS = 3
    const val OPEN_DEVICE_RETRY_DELAY_MS = 250L
    const val SEND_STRING_ATTEMPTS = 3
    const val SEND_STRING_RETRY_DELAY_MS = 100L
    const val POST_START_SETTLE_DELAY_MS = 500L

    /**
     * wIndex values that select which identity string a SEND_STRING transfer sets.
     */
    const val STRING_MANUFACTURER = 0
    const val STRING_MODEL = 1
    const val STRING_DESCRIPTION = 2
    const val STRING_VERSION = 3
    const val STRING_URI = 4
    const val STRING_SERIAL = 5
}
