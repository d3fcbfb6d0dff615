/*
 * Runs the main screen: it watches attached USB devices, picks one, asks for permission and drives
 * HeadUnitConnectionController attempts, either from the button or as one automatic attempt per
 * device. When the controller's last snapshot classifies as an Android accessory, it hands off to
 * ProjectionActivity. USB monitoring and the permission receiver run only between onStart and
 * onStop, and the activityStarted flag gates every callback. Delayed work is posted on the root
 * view and compared against generation counters, which onStop and device changes bump so stale
 * callbacks do nothing. Delays, cooldowns and rescan times come from the usbRecoveryMode
 * preference.
 */
package com.zalnoza.autohu.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import com.zalnoza.autohu.R
import com.zalnoza.autohu.databinding.ActivityMainBinding
import com.zalnoza.autohu.headunit.HeadUnitConnectionController
import com.zalnoza.autohu.headunit.HeadUnitConnectionState
import com.zalnoza.autohu.license.LicenseManager
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.preferences.AppPreferences
import com.zalnoza.autohu.ui.diagnostics.DiagnosticsActivity
import com.zalnoza.autohu.ui.projection.ProjectionActivity
import com.zalnoza.autohu.ui.settings.SettingsActivity
import com.zalnoza.autohu.usb.UsbDeviceClassifier
import com.zalnoza.autohu.usb.UsbDeviceMonitor
import com.zalnoza.autohu.usb.UsbDeviceSelector
import com.zalnoza.autohu.usb.UsbHostChecker
import com.zalnoza.autohu.usb.UsbPermissionManager
import java.util.Locale

class MainActivity : Activity(), UsbDeviceMonitor.Listener {
    companion object {
        /**
         * Devices with this vendor id never get an automatic attempt; the manual button still runs
         * one for them.
         */
        private const val APPLE_VENDOR_ID = 0x05AC
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var usbManager: UsbManager
    private lateinit var monitor: UsbDeviceMonitor
    private lateinit var permissionManager: UsbPermissionManager

    /**
     * Set by the selector on list changes and by the attach callback, and cleared when a device
     * with the same name detaches; null disables projection launch and auto attempts.
     */
    private var selectedDevice: UsbDevice? = null
    /**
     * Written on the UI thread and reset inside runOnUiThread after the worker finishes; it stops
     * a second runHeadUnitAttempt while one is still on its background thread.
     */
    @Volatile
    private var attemptRunning = false
    private var activityStarted = false
    /**
     * Remembers the device name whose auto-launch was already posted, so repeated device-change
     * events do not launch again; it is cleared only when that device detaches.
     */
    private var projectionLaunchedDeviceName: String? = null
    /**
     * Auto-attempt bookkeeping is keyed by device name; count is capped by
     * maxAutoAttemptsPerDevice, and pending is true from posting until the delayed callback runs.
     */
    private var autoAttemptDeviceName: String? = null
    private var autoAttemptCount = 0
    private var autoAttemptPending = false
    // Generation counters let delayed callbacks detect that they have become stale.
    private var autoAttemptGeneration = 0
    /**
     * Bumped by every scheduleUsbRescan call and by onStop, so only the latest batch of posted
     * rescans acts.
     */
    private var usbRescanGeneration = 0
    /**
     * Holds the elapsedRealtime value of the last scheduled auto attempt; a reset to 0 makes the
     * cooldown compare against boot time.
     */
    private var lastAutoAttemptAtMs = 0L
    private val licenseManager by lazy { LicenseManager(this) }

    /**
     * Wrapping the base context makes resources, and currentLanguage below, follow the app's
     * language preference rather than the system locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppPreferences.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        usbManager = getSystemService(USB_SERVICE) as UsbManager
        monitor = UsbDeviceMonitor(this, usbManager, this)
        // The broadcast may carry no device, so the callback falls back to the selected one. It
        // also counts UsbManager's current permission as granted even when the result says
        // otherwise.
        permissionManager = UsbPermissionManager(this, usbManager) { device, granted ->
            val targetDevice = device ?: selectedDevice
            HeadUnitConnectionController.onPermissionResult(
                device = targetDevice,
                granted = granted || (targetDevice?.let { usbManager.hasPermission(it) } == true)
            )
            selectedDevice = targetDevice
            renderState()
            maybeLaunchProjection()
            maybeScheduleAutoAttempt("permissionResult")
        }

        binding.languageText.text = currentLanguage().uppercase(Locale.ROOT)
        binding.usbHostText.text = getString(
            R.string.usb_host_status,
            yesNo(UsbHostChecker.isUsbHostAvailable(this))
        )
        // If the accessory is already usable the button opens projection; otherwise it runs a
        // handshake attempt and shows the result as a toast.
        binding.tryConnectionButton.setOnClickListener {
            val device = selectedDevice
            if (isAccessoryReadyForProjection() && device != null) {
                launchProjection(device, manual = true)
            } else {
                runHeadUnitAttempt(showToast = true)
            }
        }
        binding.diagnosticsButton.setOnClickListener {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        }
        binding.settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        AutoHuLogger.main("MainActivity created")
        // When a projection is already running, this activity finishes and skips its first render.
        if (restoreActiveProjectionIfNeeded()) return
        renderState()
    }

    override fun onStart() {
        super.onStart()
        // Set before the monitor starts so that device callbacks arriving afterwards pass the
        // activityStarted guard.
        activityStarted = true
        permissionManager.register()
        monitor.start()
        renderState()
    }

    override fun onStop() {
        activityStarted = false
        // Bumping both generations cancels every rescan and auto attempt already posted, and
        // clearing pending lets the next onStart schedule again.
        usbRescanGeneration++
        autoAttemptGeneration++
        autoAttemptPending = false
        monitor.stop()
        permissionManager.unregister()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        AutoHuLogger.main("MainActivity reused for USB/launcher intent action=${intent.action ?: "none"}")
        // A reused instance re-evaluates the current device list, but only while started, because
        // otherwise onUsbDevicesChanged would return at once.
        if (!restoreActiveProjectionIfNeeded() && activityStarted) {
            onUsbDevicesChanged(monitor.currentDevices())
        }
    }

    /**
     * Brings an existing ProjectionActivity to the front with REORDER_TO_FRONT and finishes this
     * activity; true tells callers to stop further work.
     */
    private fun restoreActiveProjectionIfNeeded(): Boolean {
        val activeDeviceName = ProjectionActivity.activeProjectionDeviceName() ?: return false
        AutoHuLogger.main("Active projection detected; restoring it device=$activeDeviceName")
        startActivity(
            Intent(this, ProjectionActivity::class.java)
                .putExtra(ProjectionActivity.EXTRA_DEVICE_NAME, activeDeviceName)
                .addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        )
        finish()
        return true
    }

    /**
     * Runs the main pipeline: select a device, refresh the controller, reset per-device auto
     * state, request permission if needed, render, then try projection and an auto attempt.
     */
    override fun onUsbDevicesChanged(devices: List<UsbDevice>) {
        if (!activityStarted || isFinishing) return
        selectedDevice = UsbDeviceSelector.select(devices)
        HeadUnitConnectionController.refreshFromDevices(this, usbManager, devices)
        resetAutoAttemptsIfDeviceChanged(selectedDevice)

        val device = selectedDevice
        // Permission is requested only when missing; the answer arrives later through the
        // permissionManager callback set up in onCreate.
        if (device != null && !usbManager.hasPermission(device)) {
            permissionManager.requestPermission(device)
        }
        renderState()
        maybeLaunchProjection()
        maybeScheduleAutoAttempt("devicesChanged")
    }

    /**
     * This only records the device; the UI updates when the next device-list change arrives.
     */
    override fun onUsbDeviceAttached(device: UsbDevice?) {
        selectedDevice = device
    }

    override fun onUsbDeviceDetached(device: UsbDevice?) {
        if (selectedDevice?.deviceName == device?.deviceName) {
            selectedDevice = null
        }
        if (projectionLaunchedDeviceName == device?.deviceName) {
            projectionLaunchedDeviceName = null
        }
        // Resets when no device is tracked or when the tracked one left. Example: tracking
        // "/dev/bus/usb/001/002" while another device detaches keeps its count.
        if (autoAttemptDeviceName == null || autoAttemptDeviceName == device?.deviceName) {
            resetAutoAttempts()
        }
        ProjectionActivity.onUsbDeviceDetached(device?.deviceName)
        HeadUnitConnectionController.onDetached(device?.deviceName)
        renderState()
    }

    /**
     * The device is read before the guard and may be null; it is passed as is to attemptManual.
     */
    private fun runHeadUnitAttempt(showToast: Boolean) {
        val device = selectedDevice
        if (attemptRunning) return
        attemptRunning = true
        binding.tryConnectionButton.isEnabled = false

        // attemptManual runs on a worker thread, and all state and view updates happen back on the
        // UI thread.
        Thread {
            val result = HeadUnitConnectionController.attemptManual(this, usbManager, device)
            runOnUiThread {
                // Cleared even when the activity is inactive, so a later attempt is not blocked
                // forever.
                attemptRunning = false
                if (!activityStarted || isFinishing) {
                    AutoHuLogger.main("USB attempt finished while MainActivity inactive; deferred UI refresh")
                    return@runOnUiThread
                }
                binding.tryConnectionButton.isEnabled = true
                if (showToast) {
                    Toast.makeText(this, result.title, Toast.LENGTH_LONG).show()
                }
                renderState()
                // Polls the device list again at the mode's delays, which picks up device changes
                // that happen after the attempt returns.
                scheduleUsbRescan()
                maybeLaunchProjection()
                maybeScheduleAutoAttempt("attemptFinished")
            }
        }.start()
    }

    /**
     * Schedules at most one delayed, toast-free attempt after passing a chain of gates; reason is
     * used only in logs.
     */
    private fun maybeScheduleAutoAttempt(reason: String) {
        if (!activityStarted || isFinishing) return
        val device = selectedDevice ?: return
        if (device.vendorId == APPLE_VENDOR_ID) {
            AutoHuLogger.main("Auto attempt skipped for Apple/iOS device=${device.deviceName}")
            return
        }
        if (!usbManager.hasPermission(device)) return
        if (isAccessoryReadyForProjection()) return
        if (attemptRunning || autoAttemptPending) return
        if (HeadUnitConnectionController.isAttemptInProgress) return
        // Auto attempts start only from ReadyToAttempt, so a device that is still inspecting,
        // already attempting or in error is never retried here.
        if (HeadUnitConnectionController.state != HeadUnitConnectionState.ReadyToAttempt) return

        // The reset runs before the limit check so that a newly selected device starts from count
        // 0.
        resetAutoAttemptsIfDeviceChanged(device)
        // With a limit of 1, the first pass schedules and sets the count to 1; every later pass
        // returns here until a device change or detach resets it.
        if (autoAttemptCount >= maxAutoAttemptsPerDevice()) {
            AutoHuLogger.main("Auto attempt limit reached device=${device.deviceName}")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Example in the default mode (6000 ms): scheduled at t=10000 and called again at t=14000,
        // the gap is 4000 ms, so this returns.
        if (now - lastAutoAttemptAtMs < autoAttemptCooldownMs()) return

        // Captured generation; any reset or onStop after this point makes the posted callback
        // cancel itself.
        val generation = ++autoAttemptGeneration
        val attemptNumber = ++autoAttemptCount
        autoAttemptPending = true
        lastAutoAttemptAtMs = now
        AutoHuLogger.main("Auto attempt scheduled reason=$reason count=$attemptNumber device=${device.deviceName}")
        binding.root.postDelayed({
            // Pending is cleared first so that a cancelled run does not block later scheduling.
            autoAttemptPending = false
            if (!activityStarted || isFinishing || generation != autoAttemptGeneration) {
                AutoHuLogger.main("Auto attempt canceled count=$attemptNumber device=${device.deviceName}")
                return@postDelayed
            }
            // Conditions are checked again because the device, a running attempt or permission may
            // have changed during the delay.
            if (selectedDevice?.deviceName != device.deviceName || attemptRunning || HeadUnitConnectionController.isAttemptInProgress) {
                AutoHuLogger.main("Auto attempt canceled count=$attemptNumber device=${device.deviceName}")
                return@postDelayed
            }
            if (!usbManager.hasPermission(device) || isAccessoryReadyForProjection()) {
                AutoHuLogger.main("Auto attempt canceled count=$attemptNumber device=${device.deviceName}")
                return@postDelayed
            }
            AutoHuLogger.main("Auto attempt executing count=$attemptNumber device=${device.deviceName}")
            runHeadUnitAttempt(showToast = false)
        }, autoAttemptDelayMs())
    }

    /**
     * Launches projection once per device name when the last snapshot is an Android accessory and
     * permission is held.
     */
    private fun maybeLaunchProjection() {
        val device = selectedDevice ?: return
        if (HeadUnitConnectionController.isAttemptInProgress) return
        val snapshot = HeadUnitConnectionController.lastSnapshot ?: return
        if (!UsbDeviceClassifier.isAndroidAccessory(snapshot)) return
        if (!usbManager.hasPermission(device)) return
        // If projection is already live for this device, finishing uncovers it instead of starting
        // a second copy.
        if (ProjectionActivity.isActiveFor(device.deviceName)) {
            AutoHuLogger.main("Closing MainActivity to reveal active ProjectionActivity device=${device.deviceName}")
            finish()
            return
        }
        if (ProjectionActivity.isLaunchSuppressedFor(device.deviceName)) {
            AutoHuLogger.main("Projection auto-launch suppressed until USB reconnect device=${device.deviceName}")
            return
        }
        if (projectionLaunchedDeviceName == device.deviceName) return

        projectionLaunchedDeviceName = device.deviceName
        // After 700 ms the callback checks again that the device is still selected, not already
        // projecting and not suppressed.
        binding.root.postDelayed({
            if (selectedDevice?.deviceName != device.deviceName) return@postDelayed
            if (ProjectionActivity.isActiveFor(device.deviceName)) return@postDelayed
            if (ProjectionActivity.isLaunchSuppressedFor(device.deviceName)) return@postDelayed
            AutoHuLogger.main("Launching ProjectionActivity for accessory device=${device.deviceName}")
            launchProjection(device, manual = false)
        }, 700)
    }

    private fun launchProjection(device: UsbDevice, manual: Boolean) {
        // A suppressed device needs a USB reconnect; only manual launches explain this with a
        // toast.
        if (ProjectionActivity.isLaunchSuppressedFor(device.deviceName)) {
            AutoHuLogger.main("Projection launch blocked until USB reconnect device=${device.deviceName}")
            if (manual) {
                Toast.makeText(this, R.string.projection_reconnect_required, Toast.LENGTH_LONG).show()
            }
            return
        }
        // CLEAR_TOP with SINGLE_TOP reuses a ProjectionActivity instance already in the task and
        // removes the activities above it.
        startActivity(
            Intent(this, ProjectionActivity::class.java)
                .putExtra(ProjectionActivity.EXTRA_DEVICE_NAME, device.deviceName)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
        )
    }

    /**
     * Rebuilds every status view from the controller's shared state and the license flag; it is
     * safe to call repeatedly after any event.
     */
    private fun renderState() {
        val state = HeadUnitConnectionController.state
        val licensed = licenseManager.isUnlocked()
        binding.statusTitle.text = stateText(state)
        binding.statusHintText.text = stateHint(state)
        binding.statusDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(stateColor(state))
        }
        binding.mainTrialBadge.text = if (licensed) {
            getString(R.string.main_license_unlocked_badge)
        } else {
            getString(R.string.main_trial_badge)
        }
        binding.mainLicenseHintText.text = if (licensed) {
            getString(R.string.main_license_unlocked_hint)
        } else {
            getString(R.string.main_license_hint)
        }
        // With a snapshot, the summary says accessory or phone; without one, the text depends on
        // whether the license is unlocked.
        binding.deviceSummary.text = HeadUnitConnectionController.lastSnapshot?.let { snapshot ->
            if (UsbDeviceClassifier.isAndroidAccessory(snapshot)) {
                getString(R.string.main_android_auto_device_ready)
            } else {
                getString(R.string.main_phone_detected_summary)
            }
        } ?: if (licensed) {
            getString(R.string.no_usb_device_summary_unlocked)
        } else {
            getString(R.string.no_usb_device_summary)
        }
        binding.lastAttemptText.text = HeadUnitConnectionController.lastAttemptResult?.let {
            getString(R.string.main_last_attempt_format, it.title)
        } ?: getString(R.string.no_attempt_yet)
        // This follows the controller's own in-progress flag, while runHeadUnitAttempt also
        // disables the button for its local attempt.
        binding.tryConnectionButton.isEnabled = !HeadUnitConnectionController.isAttemptInProgress
        binding.tryConnectionButton.text = if (isAccessoryReadyForProjection()) {
            getString(R.string.start_projection_lab)
        } else {
            getString(R.string.try_android_auto)
        }
    }

    /**
     * True only when a selected device has permission and the last snapshot classifies as an
     * Android accessory.
     */
    private fun isAccessoryReadyForProjection(): Boolean {
        val device = selectedDevice ?: return false
        val snapshot = HeadUnitConnectionController.lastSnapshot ?: return false
        return usbManager.hasPermission(device) && UsbDeviceClassifier.isAndroidAccessory(snapshot)
    }

    private fun stateText(state: HeadUnitConnectionState): String = when (state) {
        HeadUnitConnectionState.Idle -> getString(R.string.state_idle)
        HeadUnitConnectionState.WaitingForPhone -> getString(R.string.state_waiting_phone)
        is HeadUnitConnectionState.UsbDeviceDetected -> getString(R.string.state_usb_detected)
        HeadUnitConnectionState.UsbPermissionRequired -> getString(R.string.state_permission_required)
        HeadUnitConnectionState.UsbPermissionGranted -> getString(R.string.state_permission_granted)
        HeadUnitConnectionState.InspectingDevice -> getString(R.string.state_inspecting)
        HeadUnitConnectionState.ReadyToAttempt -> getString(R.string.state_ready)
        HeadUnitConnectionState.AttemptingHeadUnitHandshake -> getString(R.string.state_attempting)
        HeadUnitConnectionState.WaitingForAccessoryReenumeration -> getString(R.string.state_waiting_accessory)
        HeadUnitConnectionState.AccessoryTransportReady -> getString(R.string.state_accessory_ready)
        is HeadUnitConnectionState.AttemptIncomplete -> getString(R.string.state_incomplete)
        is HeadUnitConnectionState.Error -> getString(R.string.state_error)
        HeadUnitConnectionState.Disconnected -> getString(R.string.state_disconnected)
    }

    private fun stateHint(state: HeadUnitConnectionState): String = when (state) {
        HeadUnitConnectionState.Idle,
        HeadUnitConnectionState.WaitingForPhone,
        HeadUnitConnectionState.Disconnected -> getString(R.string.main_hint_connect_phone)
        is HeadUnitConnectionState.UsbDeviceDetected,
        HeadUnitConnectionState.UsbPermissionRequired,
        HeadUnitConnectionState.UsbPermissionGranted,
        HeadUnitConnectionState.InspectingDevice,
        HeadUnitConnectionState.ReadyToAttempt -> getString(R.string.main_hint_ready_to_try)
        HeadUnitConnectionState.AttemptingHeadUnitHandshake,
        HeadUnitConnectionState.WaitingForAccessoryReenumeration -> getString(R.string.main_hint_working)
        HeadUnitConnectionState.AccessoryTransportReady -> getString(R.string.main_hint_projection_ready)
        is HeadUnitConnectionState.AttemptIncomplete,
        is HeadUnitConnectionState.Error -> getString(R.string.main_hint_review_diagnostics)
    }

    /**
     * Groups states into ready or granted, working or permission needed, failure, and everything
     * else, such as Idle or Disconnected, which takes the else colour.
     */
    private fun stateColor(state: HeadUnitConnectionState): Int = when (state) {
        HeadUnitConnectionState.AccessoryTransportReady,
        HeadUnitConnectionState.ReadyToAttempt,
        HeadUnitConnectionState.UsbPermissionGranted -> Color.rgb(76, 175, 80)
        HeadUnitConnectionState.UsbPermissionRequired,
        HeadUnitConnectionState.AttemptingHeadUnitHandshake,
        HeadUnitConnectionState.WaitingForAccessoryReenumeration,
        HeadUnitConnectionState.InspectingDevice -> Color.rgb(255, 193, 7)
        is HeadUnitConnectionState.AttemptIncomplete,
        is HeadUnitConnectionState.Error -> Color.rgb(244, 67, 54)
        else -> Color.rgb(96, 125, 139)
    }

    private fun yesNo(value: Boolean): String = getString(if (value) R.string.yes else R.string.no)

    /**
     * Posts one callback for each delay, all sharing one generation, so a newer call or onStop
     * cancels the whole batch. Example in the default mode: rescans at 5, 12, 24 and 40 seconds.
     */
    private fun scheduleUsbRescan() {
        if (!activityStarted || isFinishing) return
        val generation = ++usbRescanGeneration
        usbRescanDelaysMs().forEach { delayMs ->
            binding.root.postDelayed({
                if (!activityStarted || isFinishing || generation != usbRescanGeneration) return@postDelayed
                onUsbDevicesChanged(monitor.currentDevices())
            }, delayMs)
        }
    }

    private fun currentLanguage(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later this uses the first locale of the localized configuration.
            resources.configuration.locales[0].language
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale.language
        }
    }

    private fun resetAutoAttemptsIfDeviceChanged(device: UsbDevice?) {
        val newName = device?.deviceName
        // Same name, including null to null, keeps the count and cooldown, so repeated events for
        // one device cannot reset the limit.
        if (autoAttemptDeviceName == newName) return
        autoAttemptDeviceName = newName
        autoAttemptCount = 0
        autoAttemptPending = false
        autoAttemptGeneration++
        lastAutoAttemptAtMs = 0L
    }

    /**
     * Unlike the conditional version, this always clears tracking; it is used on detach.
     */
    private fun resetAutoAttempts() {
        autoAttemptDeviceName = null
        autoAttemptCount = 0
        autoAttemptPending = false
        autoAttemptGeneration++
        lastAutoAttemptAtMs = 0L
    }

    private fun maxAutoAttemptsPerDevice(): Int = 1

    /**
     * Any mode value other than "fast" or "patient" gets the middle timing; the same rule holds
     * for the cooldown and the rescan delays below.
     */
    private fun autoAttemptDelayMs(): Long {
        return when (AppPreferences(this).usbRecoveryMode) {
            "fast" -> 1000L
            "patient" -> 2500L
            else -> 1500L
        }
    }

    private fun autoAttemptCooldownMs(): Long {
        return when (AppPreferences(this).usbRecoveryMode) {
            "fast" -> 5000L
            "patient" -> 8000L
            else -> 6000L
        }
    }

    private fun usbRescanDelaysMs(): LongArray {
        return when (AppPreferences(this).usbRecoveryMode) {
            "fast" -> longArrayOf(4000L, 10000L, 20000L)
            "patient" -> longArrayOf(6000L, 15000L, 30000L, 45000L)
            else -> longArrayOf(5000L, 12000L, 24000L, 40000L)
        }
    }
}
