/*
 * Turns a negative transfer result into zero while the transport is open.
 */
package com.zalnoza.autohu.headunit.transport

object UsbTransferSemantics {
    fun normalizeRead(result: Int, transportOpen: Boolean): Int {
        return if (result < 0 && transportOpen) 0 else result
    }
}
