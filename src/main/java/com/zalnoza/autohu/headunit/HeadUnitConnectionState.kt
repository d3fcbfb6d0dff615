/*
 * Lists every state a head-unit connection can report as a sealed hierarchy, so a `when` over it
 * must handle each case; most states are single objects, while UsbDeviceDetected,
 * AttemptIncomplete and Error carry one text value.
 */
package com.zalnoza.autohu.headunit

sealed class HeadUnitConnectionState {
    object Idle : HeadUnitConnectionState()
    object WaitingForPhone : HeadUnitConnectionState()
    data class UsbDeviceDetected(val deviceName: String) : HeadUnitConnectionState()
    object UsbPermissionRequired : HeadUnitConnectionState()
    object UsbPermissionGranted : HeadUnitConnectionState()
    object WaitingForAccessoryReenumeration : HeadUnitConnectionState()
    object InspectingDevice : HeadUnitConnectionState()
    object AccessoryTransportReady : HeadUnitConnectionState()
    object ReadyToAttempt : HeadUnitConnectionState()
    object AttemptingHeadUnitHandshake : HeadUnitConnectionState()
    data class AttemptIncomplete(val reason: String) : HeadUnitConnectionState()
    object Disconnected : HeadUnitConnectionState()
    data class Error(val message: String) : HeadUnitConnectionState()
}
