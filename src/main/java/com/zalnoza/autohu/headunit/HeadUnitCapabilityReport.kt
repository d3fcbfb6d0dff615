/*
 * Gathers USB and AOA availability flags plus free-text notes into one value object.
 */
package com.zalnoza.autohu.headunit

data class HeadUnitCapabilityReport(
    val usbHostAvailable: Boolean,
    val usbDevicePresent: Boolean,
    val usbPermissionGranted: Boolean,
    val aoaAttemptAvailable: Boolean,
    val notes: List<String>
)
