/*
 * An immutable record of one USB endpoint's address, direction, transfer type and maximum packet
 * size.
 */
package com.zalnoza.autohu.usb

data class UsbEndpointSnapshot(
    val address: Int,
    val direction: String,
    val type: String,
    val maxPacketSize: Int,
)
