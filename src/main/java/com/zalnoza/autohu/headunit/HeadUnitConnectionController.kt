/*
 * Keeps one process-wide connection state for a USB-attached phone, updated from device refreshes,
 * permission results, detaches and manual attempts. Each path captures a UsbConnectionSnapshot
 * through inspectDevice, and later checks classify that shared snapshot. A manual attempt either
 * runs the session handshake on a device already in accessory mode or sends AOA negotiation with
 * the current identity profile. aoaRecovery records that a start was sent, so that a later
 * enumeration of a device not yet in accessory mode waits instead of being negotiated again.
 * Callers are expected to refresh and obtain permission before calling attemptManual, which
 * refuses to overlap with a running attempt.
 */
package com.zalnoza.autohu.headunit

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.zalnoza.autohu.R
import com.zalnoza.autohu.headunit.aoa.AoaAccessoryIdentity
import com.zalnoza.autohu.headunit.aoa.AoaAttemptDecision
import com.zalnoza.autohu.headunit.aoa.AoaConnectionRecovery
import com.zalnoza.autohu.headunit.aoa.AoaNegotiationController
import com.zalnoza.autohu.headunit.aoa.AoaNegotiationResult
import com.zalnoza.autohu.headunit.session.SessionHandshakeLab
import com.zalnoza.autohu.headunit.session.SessionHandshakeResult
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.logging.UsbLogFormatter
import com.zalnoza.autohu.usb.UsbConnectionSnapshot
import com.zalnoza.autohu.usb.UsbDeviceClassifier
import com.zalnoza.autohu.usb.UsbDeviceInspector
import com.zalnoza.autohu.usb.UsbDeviceSelector
import com.zalnoza.autohu.usb.UsbHostChecker

object HeadUnitConnectionController {
    /**
     * Told when an accessory appears, when a start is sent, on detach and on reset, and asked
     * whether a non-accessory device should wait for re-enumeration.
     */
    private val aoaRecovery = AoaConnectionRecovery()
    /**
     * Index into AoaAccessoryIdentity.profiles. It advances only after an Attempted negotiation
     * and survives both detach and resetForUserRequest. With three profiles it goes 0, 1, 2, 0.
     */
    private var nextAoaProfileIndex = 0

    var state: HeadUnitConnectionState = HeadUnitConnectionState.Idle
        private set

    var lastError: String = ""
        private set

    /**
     * Set and cleared only by attemptManual. Refresh and permission callbacks read it so they do
     * not overwrite the handshake state while an attempt runs.
     */
    @Volatile
    private var attemptInProgress: Boolean = false

    val isAttemptInProgress: Boolean
        get() = attemptInProgress

    var lastAttemptResult: HeadUnitAttemptResult? = null
        private set

    var lastSnapshot: UsbConnectionSnapshot? = null
        private set

    /**
     * True only when the last finishAttempt ended in AccessoryTransportReady. Detach, reset and
     * every other attempt outcome clear it.
     */
    private var accessoryTransportReady = false

    /**
     * Checks run in a fixed order: phone present, re-enumeration wait, permission, running
     * attempt, then ready. Each early return leaves the state at the first unmet step.
     */
    fun refreshFromDevices(context: Context, usbManager: UsbManager, devices: List<UsbDevice>) {
        val selected = UsbDeviceSelector.select(devices)
        AutoHuLogger.usb(UsbDeviceSelector.describeSelection(devices, selected))
        if (selected == null) {
            lastSnapshot = null
            setState(HeadUnitConnectionState.WaitingForPhone)
            return
        }

        setState(HeadUnitConnectionState.UsbDeviceDetected(selected.deviceName))
        inspectDevice(selected)
        // Recovery is notified before the wait check, so the decision below sees that the
        // accessory has already arrived.
        if (UsbDeviceClassifier.isAndroidAccessory(lastSnapshot)) {
            aoaRecovery.onAccessoryDetected()
        }
        // A device that is not yet an accessory, for which recovery says to wait, stops here
        // before the permission check, so no permission request is made for it.
        if (!UsbDeviceClassifier.isAndroidAccessory(lastSnapshot) &&
            aoaRecovery.decision(selected.deviceName) == AoaAttemptDecision.WAIT_FOR_REENUMERATION
        ) {
            setState(HeadUnitConnectionState.WaitingForAccessoryReenumeration)
            return
        }

        if (!usbManager.hasPermission(selected)) {
            setState(HeadUnitConnectionState.UsbPermissionRequired)
            return
        }

        setState(HeadUnitConnectionState.UsbPermissionGranted)
        if (attemptInProgress) {
            setState(HeadUnitConnectionState.AttemptingHeadUnitHandshake)
            return
        }
        setState(
            if (UsbDeviceClassifier.isAndroidAccessory(lastSnapshot) && accessoryTransportReady) {
                HeadUnitConnectionState.AccessoryTransportReady
            } else {
                HeadUnitConnectionState.ReadyToAttempt
            }
        )
        buildCapabilityReport(context, usbManager, selected)
    }

    fun onPermissionResult(device: UsbDevice?, granted: Boolean) {
        if (!granted) {
            // On denial the snapshot is still refreshed when a device is given, and the message
            // also becomes lastError.
            device?.let { inspectDevice(it) }
            lastError =
                "Permiso USB denegado por el usuario o el sistema. Si ocurrio despues de START_ACCESSORY, vuelve a conceder permiso al dispositivo reenumerado."
            setState(HeadUnitConnectionState.Error(lastError))
            return
        }
        setState(HeadUnitConnectionState.UsbPermissionGranted)
        // A grant with a null device leaves the state at UsbPermissionGranted and keeps the old
        // snapshot.
        device?.let {
            inspectDevice(it)
            if (attemptInProgress) {
                setState(HeadUnitConnectionState.AttemptingHeadUnitHandshake)
                return
            }
            setState(
                if (UsbDeviceClassifier.isAndroidAccessory(lastSnapshot) && accessoryTransportReady) {
                    HeadUnitConnectionState.AccessoryTransportReady
                } else {
                    HeadUnitConnectionState.ReadyToAttempt
                }
            )
        }
    }

    fun onDetached(deviceName: String?) {
        val activeDeviceName = lastSnapshot?.deviceName
        // A detach is ignored only when both names are known and differ. For example, a detach of
        // /dev/bus/usb/001/003 while the snapshot holds /dev/bus/usb/001/004 is ignored. A null
        // name, or no snapshot, is treated as the active device.
        if (deviceName != null && activeDeviceName != null && deviceName != activeDeviceName) {
            AutoHuLogger.headUnit("Ignoring unrelated USB detach device=$deviceName active=$activeDeviceName")
            return
        }
        lastSnapshot = null
        // The return value is only logged. The profile index is left alone, so the re-enumerated
        // device is next tried with the profile after the one just sent.
        val expectedReenumeration = aoaRecovery.onDetached(deviceName)
        accessoryTransportReady = false
        AutoHuLogger.headUnit(
            "USB detached device=$deviceName expectedAoaReenumeration=$expectedReenumeration; preserving next AOA profile=${nextAoaIdentity().label}"
        )
        setState(HeadUnitConnectionState.Disconnected)
    }

    /**
     * Leaves lastSnapshot, lastAttemptResult and the AOA profile index unchanged.
     */
    fun resetForUserRequest() {
        aoaRecovery.reset()
        accessoryTransportReady = false
        attemptInProgress = false
        lastError = ""
        setState(HeadUnitConnectionState.WaitingForPhone)
        AutoHuLogger.headUnit("Connection state reset by diagnostics")
    }

    fun attemptManual(context: Context, usbManager: UsbManager, device: UsbDevice?): HeadUnitAttemptResult {
        // The busy result skips finishAttempt, so state, lastError and lastAttemptResult keep
        // describing the running attempt.
        if (attemptInProgress) {
            AutoHuLogger.headUnit("Manual Head Unit attempt ignored because another attempt is already running")
            return HeadUnitAttemptResult(
                success = false,
                title = context.getString(R.string.attempt_busy_title),
                detail = context.getString(R.string.attempt_busy_detail)
            )
        }
        attemptInProgress = true
        // The finally block clears the flag even when the attempt throws, so later attempts are
        // not locked out.
        return try {
            attemptManualLocked(context, usbManager, device)
        } finally {
            attemptInProgress = false
        }
    }

    /**
     * Every return goes through finishAttempt, which records the result and sets the final state.
     */
    private fun attemptManualLocked(
        context: Context,
        usbManager: UsbManager,
        device: UsbDevice?
    ): HeadUnitAttemptResult {
        AutoHuLogger.headUnit("Manual Head Unit attempt started")
        if (!UsbHostChecker.isUsbHostAvailable(context)) {
            return finishAttempt(
                success = false,
                title = context.getString(R.string.attempt_usb_host_unavailable_title),
                detail = context.getString(R.string.attempt_usb_host_unavailable_detail)
            )
        }
        if (device == null) {
            return finishAttempt(
                success = false,
                title = context.getString(R.string.attempt_no_usb_title),
                detail = context.getString(R.string.attempt_no_usb_detail)
            )
        }
        // Permission is checked before inspection, so without it the snapshot stays from the last
        // refresh.
        if (!usbManager.hasPermission(device)) {
            setState(HeadUnitConnectionState.UsbPermissionRequired)
            return finishAttempt(
                success = false,
                title = context.getString(R.string.attempt_permission_required_title),
                detail = context.getString(R.string.attempt_permission_required_detail)
            )
        }
        setState(HeadUnitConnectionState.InspectingDevice)
        inspectDevice(device)
        // This is the same wait rule as in refreshFromDevices, and it ends in
        // WaitingForAccessoryReenumeration instead of AttemptIncomplete.
        if (!UsbDeviceClassifier.isAndroidAccessory(lastSnapshot) &&
            aoaRecovery.decision(device.deviceName) == AoaAttemptDecision.WAIT_FOR_REENUMERATION
        ) {
            return finishAttempt(
                success = false,
                title = context.getString(R.string.attempt_waiting_accessory_title),
                detail = context.getString(R.string.attempt_waiting_accessory_detail),
                overrideState = HeadUnitConnectionState.WaitingForAccessoryReenumeration
            )
        }
        setState(HeadUnitConnectionState.AttemptingHeadUnitHandshake)
        // A device already in accessory mode gets the session handshake and never reaches AOA
        // negotiation below.
        if (UsbDeviceClassifier.isAndroidAccessory(lastSnapshot)) {
            return when (val result = SessionHandshakeLab(context, usbManager).run(device)) {
                is SessionHandshakeResult.Completed -> {
                    // This is the only outcome reported as success. Its override is the only way
                    // accessoryTransportReady becomes true.
                    finishAttempt(
                        success = true,
                        title = context.getString(R.string.attempt_accessory_ready_title),
                        detail = context.getString(R.string.attempt_accessory_ready_detail, result.message),
                        overrideState = HeadUnitConnectionState.AccessoryTransportReady
                    )
                }
                is SessionHandshakeResult.Failed -> finishAttempt(
                    success = false,
                    title = context.getString(R.string.attempt_incomplete_title),
                    detail = context.getString(R.string.attempt_failed_detail, result.reason)
                )
                SessionHandshakeResult.NotAccessoryMode -> finishAttempt(
                    success = false,
                    title = context.getString(R.string.attempt_incomplete_title),
                    detail = context.getString(R.string.attempt_not_accessory_detail)
                )
                SessionHandshakeResult.PermissionMissing -> finishAttempt(
                    success = false,
                    title = context.getString(R.string.attempt_permission_missing_title),
                    detail = context.getString(R.string.attempt_permission_missing_detail)
                )
            }
        }
        // The profile is read here but advanced only after negotiation actually reaches Attempted.
        // Failed and not-attempted outcomes retry with the same profile.
        val aoaIdentity = nextAoaIdentity()
        AutoHuLogger.headUnit("AOA manual attempt will use profile=${aoaIdentity.label}")
        return when (val aoaResult = AoaNegotiationController(usbManager).attempt(device, aoaIdentity)) {
            is AoaNegotiationResult.Attempted -> {
                // The next attempt uses another identity profile in case this one is rejected.
                advanceAoaIdentity()
                // Recording the start lets the next enumeration of this device name be held in the
                // wait state.
                aoaRecovery.markStartSent(device.deviceName)
                // Sending the start counts as unsuccessful, because the session only becomes
                // possible after the device reappears in accessory mode.
                finishAttempt(
                    success = false,
                    title = context.getString(R.string.attempt_aoa_sent_title),
                    detail = context.getString(
                        R.string.attempt_aoa_sent_detail,
                        aoaResult.protocol,
                        aoaResult.startResult,
                        aoaResult.message
                    ),
                    overrideState = HeadUnitConnectionState.WaitingForAccessoryReenumeration
                )
            }
            is AoaNegotiationResult.Failed -> finishAttempt(
                success = false,
                title = context.getString(R.string.attempt_incomplete_title),
                detail = context.getString(R.string.attempt_failed_detail, aoaResult.reason)
            )
            AoaNegotiationResult.NotAttempted -> finishAttempt(
                success = false,
                title = context.getString(R.string.attempt_not_attempted_title),
                detail = context.getString(R.string.attempt_not_attempted_detail)
            )
            AoaNegotiationResult.PermissionMissing -> finishAttempt(
                success = false,
                title = context.getString(R.string.attempt_permission_missing_title),
                detail = context.getString(R.string.attempt_permission_missing_detail)
            )
            AoaNegotiationResult.UsbNotAvailable -> finishAttempt(
                success = false,
                title = context.getString(R.string.attempt_usb_unavailable_title),
                detail = context.getString(R.string.attempt_usb_unavailable_detail)
            )
        }
    }

    /**
     * Returns a report without changing any controller state. A null device gives permission
     * false, and aoaAttemptAvailable needs host support, a device and permission together.
     */
    fun buildCapabilityReport(
        context: Context,
        usbManager: UsbManager,
        device: UsbDevice?
    ): HeadUnitCapabilityReport {
        val usbHost = UsbHostChecker.isUsbHostAvailable(context)
        val permission = device?.let { usbManager.hasPermission(it) } ?: false
        return HeadUnitCapabilityReport(
            usbHostAvailable = usbHost,
            usbDevicePresent = device != null,
            usbPermissionGranted = permission,
            aoaAttemptAvailable = usbHost && device != null && permission,
            notes = listOf(
                "Usa USB Host y comandos AOA publicos.",
                "La proyeccion Android Auto completa no se declara hasta tener handshake verificable."
            )
        )
    }

    /**
     * Replaces the shared snapshot that every isAndroidAccessory check reads, so the later checks
     * in the same call depend on this call having run.
     */
    private fun inspectDevice(device: UsbDevice) {
        lastSnapshot = UsbDeviceInspector.inspect(device)
        AutoHuLogger.usb("Snapshot captured\n${UsbLogFormatter.format(lastSnapshot)}")
    }

    /**
     * The state is chosen as follows: an override wins; otherwise success gives ReadyToAttempt and
     * failure gives AttemptIncomplete carrying the detail. lastError takes the detail on failure
     * and is emptied on success.
     */
    private fun finishAttempt(
        success: Boolean,
        title: String,
        detail: String,
        overrideState: HeadUnitConnectionState? = null
    ): HeadUnitAttemptResult {
        val result = HeadUnitAttemptResult(success, title, detail)
        lastAttemptResult = result
        lastError = if (success) "" else detail
        // Any outcome other than an AccessoryTransportReady override clears the flag, including
        // the WaitingForAccessoryReenumeration override.
        accessoryTransportReady =
            overrideState == HeadUnitConnectionState.AccessoryTransportReady
        setState(
            overrideState ?: if (success) {
                HeadUnitConnectionState.ReadyToAttempt
            } else {
                HeadUnitConnectionState.AttemptIncomplete(detail)
            }
        )
        AutoHuLogger.headUnit("Manual attempt result success=$success title=$title detail=$detail")
        return result
    }

    private fun setState(newState: HeadUnitConnectionState) {
        // Only the state's class name is logged, so payloads such as the error detail do not
        // appear in this line.
        state = newState
        AutoHuLogger.headUnit("State=${state::class.java.simpleName}")
    }

    private fun nextAoaIdentity(): AoaAccessoryIdentity {
        // The modulo wraps the index into the range of the profiles list.
        return AoaAccessoryIdentity.profiles[nextAoaProfileIndex % AoaAccessoryIdentity.profiles.size]
    }

    private fun advanceAoaIdentity() {
        // The index is wrapped as it is stored, so it stays below the profile count.
        nextAoaProfileIndex = (nextAoaProfileIndex + 1) % AoaAccessoryIdentity.profiles.size
        AutoHuLogger.headUnit("Next AOA profile=${nextAoaIdentity().label}")
    }
}
