/*
 * Immutable copy of a USB device's identifiers, class codes and per-interface details, as read by
 * UsbDeviceInspector.
 */
package com.zalnoza.autohu.usb

data class UsbConnectionSnapshot(
    val vendorId: Int,
    val productId: Int,
    val deviceName: String,
    val deviceClass: Int,
    val deviceSubclass: Int,
    val deviceProtocol: Int,
    val interfaceCount: Int,
    val interfaces: List<UsbInterfaceSnapshot>
)
