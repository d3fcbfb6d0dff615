/*
 * An immutable record of one USB interface's class codes together with its endpoint snapshots.
 */
package com.zalnoza.autohu.usb

data class UsbInterfaceSnapshot(
    val id: Int,
    val interfaceClass: Int,
    val interfaceSubclass: Int,
    val interfaceProtocol: Int,
    val endpointCount: Int,
    val endpoints: List<UsbEndpointSnapshot>,
)
