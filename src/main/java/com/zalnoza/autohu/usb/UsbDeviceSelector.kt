/*
 * Picks one USB device for projection by inspecting each device into a snapshot, dropping
 * non-candidates and keeping the lowest priority. describeSelection builds a one-line log summary
 * and inspects every device again rather than reusing the results of select.
 */
package com.zalnoza.autohu.usb

import android.hardware.usb.UsbDevice

object UsbDeviceSelector {
    /**
     * Returns null when the list is empty or no device is a candidate. For example, two candidates
     * with priority 2 named /dev/bus/usb/001/003 and /dev/bus/usb/001/002 resolve to the 002
     * device.
     */
    fun select(devices: List<UsbDevice>): UsbDevice? =
        devices
            .map { device -> device to UsbDeviceInspector.inspect(device) }
            .filter { (_, snapshot) -> UsbDeviceClassifier.isProjectionCandidate(snapshot) }
            // Lowest priority value wins; ties are broken by device name.
            .sortedWith(
                compareBy<Pair<UsbDevice, UsbConnectionSnapshot>> { (_, snapshot) ->
                    UsbDeviceClassifier.priority(snapshot)
                }.thenBy { (device, _) -> device.deviceName }
            )
            .firstOrNull()
            ?.first

    fun describeSelection(devices: List<UsbDevice>, selected: UsbDevice?): String =
        buildString {
            append("USB devices=${devices.size}")
            // This count repeats the candidate test from select, so it can exceed one while only
            // one device is selected.
            append("; projectionCandidates=${devices.count { device -> UsbDeviceClassifier.isProjectionCandidate(UsbDeviceInspector.inspect(device)) }}")
            append("; selected=${selected?.deviceName ?: "none"}")
            append("; devices=")
            append(devices.joinToString(" | ") { device ->
                val snapshot = UsbDeviceInspector.inspect(device)
                val type = UsbDeviceClassifier.classify(snapshot)
                "${device.deviceName} vid=0x${snapshot.vendorId.toString(16)} pid=0x${snapshot.productId.toString(16)} type=$type"
            })
        }
}
