/*
 * Runs one phone's projection from start to end. onCreate stores the device name and this screen
 * in companion state, registers the steering-key and detach receivers and wires the surface, touch
 * overlay and menu, then starts a ProjectionSession only when a licence or trial allows it.
 * Touches go out as HeadUnitTouchEvent objects queued on the shared dispatcher; surface changes
 * and the recover button reach the session only as ProjectionControlSignals requests. Callers
 * outside this screen read the companion state to learn whether a projection is live for a device
 * and whether launching one for it is suppressed. Ending the session, closing the trial panel or
 * destroying the screen adds the device to the suppressed set unless it detached; a detach clears
 * the device from that set and closes the matching screen after a short notice.
 */
package com.zalnoza.autohu.ui.projection

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import com.zalnoza.autohu.R
import com.zalnoza.autohu.databinding.ActivityProjectionBinding
import com.zalnoza.autohu.headunit.input.HeadUnitInputDispatcher
import com.zalnoza.autohu.headunit.input.HeadUnitTouchEvent
import com.zalnoza.autohu.headunit.input.HeadUnitTouchPointer
import com.zalnoza.autohu.headunit.input.ProjectionTouchMapper
import com.zalnoza.autohu.headunit.input.SteeringKeyDiagnostics
import com.zalnoza.autohu.headunit.input.SteeringKeyInputBridge
import com.zalnoza.autohu.headunit.input.SteeringKeyReceiver
import com.zalnoza.autohu.headunit.session.ProjectionControlSignals
import com.zalnoza.autohu.headunit.session.ProjectionSession
import com.zalnoza.autohu.headunit.video.ProjectionDisplayProfiles
import com.zalnoza.autohu.license.LicenseManager
import com.zalnoza.autohu.license.LicenseQrBitmapFactory
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.preferences.AppPreferences
import com.zalnoza.autohu.ui.main.ReceiverRegistration
import java.util.Collections

/**
 * Full-screen projection of one accessory-mode phone, named by [EXTRA_DEVICE_NAME]. The Android
 * Auto session runs on its own thread; this screen feeds it touches, keys and surface changes, and
 * shows its state. With the trial over and no licence, the trial panel shows instead and no session
 * starts.
 */
class ProjectionActivity : Activity() {
    /**
     * Set in onCreate before any receiver, callback or listener that uses it is registered.
     */
    private lateinit var binding: ActivityProjectionBinding
    private lateinit var licenseManager: LicenseManager
    /**
     * One queue shared by two sides: the touch listener enqueues into it and the same instance is
     * handed to the session in startSession.
     */
    private val dispatcher = HeadUnitInputDispatcher()
    /**
     * Also handed to the session; surface callbacks and the recover button only post requests here
     * and never call the session directly.
     */
    private val signals = ProjectionControlSignals()
    /**
     * Registered in registerReceivers for ACTION_MEDIA_BUTTON and every entry of STEERING_ACTIONS,
     * and unregistered in onDestroy.
     */
    private val steeringKeyReceiver = SteeringKeyReceiver()
    /**
     * Taken from the intent extra. When it is null, the device lookup in startSession finds
     * nothing, the no-device status is shown, and suppressLaunchUnlessDetached adds nothing.
     */
    private var deviceName: String? = null
    /**
     * Written only inside runOnUiThread blocks, so the recover button, which also runs on the UI
     * thread, reads a current value.
     */
    private var sessionRunning = false
    // Set once the device is gone; that device needs no re-launch suppression.
    private var detached = false

    /** The session this screen started, kept after it ends. */
    var session: ProjectionSession? = null
        /**
         * Assigned only in startSession; it stays null when startSession returns early or the
         * trial panel is shown.
         */
        private set

    /**
     * Passes only the detached device's name to the companion onUsbDeviceDetached, the same entry
     * point other callers use.
     */
    private val usbDetachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            // An intent without a device gives a null name, so no suppression entry is removed and
            // ProjectionDetachPolicy.shouldClose receives null.
            onUsbDeviceDetached(device?.deviceName)
        }
    }

    /**
     * The session reads the surface through the lambda given in startSession, so these callbacks
     * never pass a Surface on; they only raise signals.
     */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) = signals.requestVideoSurfaceRecovery()

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        // Raised before the holder's surface is released, so the session is told the surface it
        // may be drawing to is gone.
        override fun surfaceDestroyed(holder: SurfaceHolder) = signals.requestVideoSurfaceDetached()
    }

    /**
     * The session runs on its own thread, so each callback switches to the UI thread before it
     * touches views or sessionRunning.
     */
    private val sessionListener = object : ProjectionSession.Listener {
        override fun onSessionRunning() = runOnUiThread {
            sessionRunning = true
            binding.projectionStatusText.setText(R.string.projection_status_running)
        }

        // The reason is not used here. The device is marked as suppressed so that
        // isLaunchSuppressedFor reports it until it detaches.
        override fun onSessionFinished(reason: String) = runOnUiThread {
            sessionRunning = false
            suppressLaunchUnlessDetached()
            binding.projectionStatusText.setText(R.string.projection_status_finished)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Every resource this screen loads comes from the context that
        // AppPreferences.localizedContext returns.
        super.attachBaseContext(AppPreferences.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on and hides the status bar for the whole projection.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityProjectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both companion fields are set before the licence check. The screen therefore counts as
        // active for the device even while the trial panel shows. A later ProjectionActivity
        // overwrites both fields.
        deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
        activeDeviceName = deviceName
        liveActivity = this
        licenseManager = LicenseManager(this)
        // Receivers are registered whether or not a session starts, so a detach also closes the
        // trial panel.
        registerReceivers()
        bindControls()
        AutoHuLogger.main("ProjectionActivity created device=$deviceName")

        // Either condition is enough. With neither, no session exists for the life of this screen;
        // activating a licence on the panel does not start one.
        if (licenseManager.isUnlocked() || licenseManager.isTrialActive()) {
            startSession()
        } else {
            showTrialExpiredPanel()
        }
    }

    override fun onDestroy() {
        // runCatching keeps an unregister failure, such as a receiver that is not registered, from
        // stopping the rest of teardown.
        runCatching { unregisterReceiver(steeringKeyReceiver) }
        runCatching { unregisterReceiver(usbDetachReceiver) }
        // Does nothing when no session started. When a detach already stopped the session, this
        // call repeats the stop.
        session?.stop()
        suppressLaunchUnlessDetached()
        // Another ProjectionActivity may have taken over the companion fields since this one was
        // created. Its entries are left alone, and only this screen's own entries are cleared.
        if (liveActivity === this) {
            liveActivity = null
            activeDeviceName = null
        }
        super.onDestroy()
    }

    /**
     * Every key is recorded for diagnostics, so unknown steering-wheel codes show up there. Keys the
     * phone accepts go to the session; others (back, volume) keep their normal handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        SteeringKeyDiagnostics.recordActivityKey(KEY_SOURCE, event)
        // The short circuit means routeActivityKey runs only for codes in ROUTABLE_KEYCODES. A
        // false return from the bridge falls through to the normal handling.
        val routed = event.keyCode in SteeringKeyReceiver.ROUTABLE_KEYCODES &&
            SteeringKeyInputBridge.routeActivityKey(KEY_SOURCE, event)
        return routed || super.dispatchKeyEvent(event)
    }

    private fun startSession() {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // The intent carries only the name, so the device is looked up again in the current device
        // list. It is null when the device has already gone.
        val device = usbManager.deviceList[deviceName]
        if (device == null) {
            AutoHuLogger.main("Projection has no attached device named $deviceName")
            binding.projectionStatusText.setText(R.string.projection_status_no_device)
            return
        }
        // UsbManager opens a device only with permission. The session is not created, and the
        // status asks for a reconnect.
        if (!usbManager.hasPermission(device)) {
            AutoHuLogger.main("Projection permission missing device=$deviceName")
            binding.projectionStatusText.setText(R.string.projection_status_reconnect_required)
            return
        }
        binding.projectionStatusText.setText(R.string.projection_status_waiting)
        // The surface is passed as a supplier that reads holder.surface at each call. A surface
        // re-created later is picked up without re-creating the session.
        session = ProjectionSession(
            this,
            usbManager,
            device,
            dispatcher,
            signals,
            { binding.projectionSurface.holder.surface },
            sessionListener
        ).also { it.start() }
    }

    private fun bindControls() {
        binding.projectionSurface.holder.addCallback(surfaceCallback)
        // The profile is read once. Later changes to the video profile preference apply only to a
        // new ProjectionActivity.
        val profile = ProjectionDisplayProfiles.from(this)
        // The video surface keeps the profile's size, centred; the screen crops a larger one.
        binding.projectionSurface.layoutParams = FrameLayout.LayoutParams(profile.surfaceWidth, profile.surfaceHeight, Gravity.CENTER)
        // Each pointer's overlay coordinates are mapped through the profile, and the MotionEvent
        // pointer id is kept so the phone can track each finger across events.
        binding.projectionTouchOverlay.setOnTouchListener { view, event ->
            val pointers = (0 until event.pointerCount).mapNotNull { index ->
                ProjectionTouchMapper.map(event.getX(index), event.getY(index), view.width, view.height, profile)
                    ?.let { HeadUnitTouchPointer(event.getPointerId(index), it.x, it.y) }
            }
            // An unsized view maps no point; such an event is not sent.
            if (pointers.size == event.pointerCount) {
                // eventTime is in milliseconds and is sent in nanoseconds: 1500 ms becomes
                // 1_500_000_000. actionMasked and actionIndex say which pointer went down or up.
                dispatcher.enqueueTouch(
                    HeadUnitTouchEvent(event.eventTime * NANOS_PER_MILLI, event.actionMasked, event.actionIndex, pointers)
                )
            }
            // The listener always consumes the event, even when nothing was sent.
            true
        }
        binding.projectionMenuButton.setOnClickListener { binding.projectionQuickMenu.visibility = View.VISIBLE }
        binding.projectionMenuCloseButton.setOnClickListener { binding.projectionQuickMenu.visibility = View.GONE }
        // A recovery request goes out only while the session is running. The toast reports whether
        // a request was made.
        binding.projectionRecoverButton.setOnClickListener {
            if (sessionRunning) signals.requestVideoRecovery()
            val text = if (sessionRunning) R.string.projection_recovery_requested else R.string.projection_recovery_unavailable
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        }
        binding.projectionLicenseButton.setOnClickListener {
            // Shows LicenseManager's status label, the same text LicenseManagerTest checks: trial
            // days left or trial expired.
            Toast.makeText(this, licenseManager.localizedStatusLabel(this), Toast.LENGTH_LONG).show()
        }
    }

    private fun showTrialExpiredPanel() {
        AutoHuLogger.main("Projection blocked: trial expired and no license")
        binding.trialExpiredPanel.visibility = View.VISIBLE
        // Shows the device id and a QR code of licenseUrl(), which ends with that id, so a key can
        // be issued for this device.
        binding.trialExpiredDeviceIdText.text = getString(R.string.trial_expired_device_id, licenseManager.deviceId())
        binding.trialExpiredQrImage.setImageBitmap(LicenseQrBitmapFactory.create(licenseManager.licenseUrl(), QR_SIZE_PX))
        binding.trialExpiredActivateButton.setOnClickListener {
            // A successful activation does not start a session from here, since only onCreate
            // starts one. The toast asks for a reconnect either way the activation goes.
            val activated = licenseManager.activateLicense(binding.trialExpiredLicenseInput.text.toString())
            val text = if (activated) R.string.license_activated_reconnect else R.string.license_activation_failed
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
        binding.trialExpiredCloseButton.setOnClickListener {
            // Suppression is marked before finish. onDestroy marks it again, and because the names
            // are kept in a set, the second add changes nothing.
            suppressLaunchUnlessDetached()
            finish()
        }
    }

    private fun registerReceivers() {
        // One filter matches ACTION_MEDIA_BUTTON plus every entry of STEERING_ACTIONS.
        val steeringFilter = IntentFilter(Intent.ACTION_MEDIA_BUTTON).apply { STEERING_ACTIONS.forEach(::addAction) }
        val detachFilter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // From API 33 the export flag can be given explicitly. The detach receiver is not exported
        // because ACTION_USB_DEVICE_DETACHED is sent by the system, and system broadcasts still
        // reach a non-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Head-unit vendors broadcast steering keys from their own apps, so that receiver is exported.
            ReceiverRegistration.register(this, steeringKeyReceiver, steeringFilter, Context.RECEIVER_EXPORTED)
            ReceiverRegistration.register(this, usbDetachReceiver, detachFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(steeringKeyReceiver, steeringFilter)
            registerReceiver(usbDetachReceiver, detachFilter)
        }
    }

    /**
     * Both this screen's receiver and the main screen report a detach, so a second call does
     * nothing.
     */
    private fun closeForDetach() {
        if (detached) return
        // Set first, so later calls to suppressLaunchUnlessDetached (from onSessionFinished,
        // onDestroy or the panel's close button) add nothing for this device.
        detached = true
        AutoHuLogger.main("Projection device detached device=$deviceName")
        binding.projectionDisconnectOverlay.setText(R.string.projection_usb_disconnected)
        binding.projectionDisconnectOverlay.visibility = View.VISIBLE
        // The session stops at once, while finish is delayed by DISCONNECT_NOTICE_MS (1500 ms) so
        // the disconnect notice stays visible.
        session?.stop()
        binding.root.postDelayed({ finish() }, DISCONNECT_NOTICE_MS)
    }

    private fun suppressLaunchUnlessDetached() {
        // A null name adds nothing.
        if (!detached) deviceName?.let(suppressedDeviceNames::add)
    }

    companion object {
        /**
         * Carries the accessory-mode device's name, the key into UsbManager.deviceList, as
         * MainUsbFlowTest checks against the re-enumerated device.
         */
        const val EXTRA_DEVICE_NAME = "com.zalnoza.autohu.extra.DEVICE_NAME"

        /**
         * Identifies this screen as the source when keys are recorded for diagnostics and routed
         * through SteeringKeyInputBridge.
         */
        private const val KEY_SOURCE = "ProjectionActivity"
        /**
         * Converts MotionEvent milliseconds to the nanoseconds that HeadUnitTouchEvent carries.
         */
        private const val NANOS_PER_MILLI = 1_000_000L
        private const val QR_SIZE_PX = 400
        /**
         * How long the disconnect overlay stays up before the screen finishes.
         */
        private const val DISCONNECT_NOTICE_MS = 1500L

        /** Every action SteeringKeyReceiver decodes. */
        private val STEERING_ACTIONS = listOf(
            "IKeyClick.KEY_CLICK",
            "com.nwd.action.ACTION_KEY_VALUE",
            "android.intent.action.C3_HARDKEY",
            "com.winca.service.Setting.KEY_ACTION",
            "com.microntek.irkeyDown",
            "com.microntek.irkeyUp",
            "com.eryanet.media.play",
            "com.eryanet.media.pause",
            "com.eryanet.media.playorpause",
            "com.eryanet.music.next",
            "com.eryanet.music.prev",
            "com.bz.action.phone.pickup",
            "com.bz.action.phone.hangup"
        )

        @Volatile
        private var activeDeviceName: String? = null

        /**
         * The screen that owns activeDeviceName. It is held until that screen's onDestroy clears
         * it, and closeForDetach is called through it.
         */
        private var liveActivity: ProjectionActivity? = null

        /** Devices whose projection ended; cleared when the device detaches. */
        private val suppressedDeviceNames: MutableSet<String> = Collections.synchronizedSet(HashSet())

        /** A finishing screen is no longer the active one, though it is destroyed only later. */
        fun activeProjectionDeviceName(): String? = activeDeviceName.takeUnless { liveActivity?.isFinishing == true }

        /**
         * A null name is never active. The check is also false while the live screen is finishing.
         */
        fun isActiveFor(deviceName: String?): Boolean = deviceName != null && deviceName == activeProjectionDeviceName()

        /**
         * A null name is never suppressed.
         */
        fun isLaunchSuppressedFor(deviceName: String?): Boolean =
            deviceName != null && deviceName in suppressedDeviceNames

        /** Call on the main thread. */
        fun onUsbDeviceDetached(deviceName: String?) {
            // Removing the name first lets a replugged device with the same name launch again.
            deviceName?.let(suppressedDeviceNames::remove)
            // shouldClose receives the raw activeDeviceName, not the finishing-filtered one. The
            // detached guard in closeForDetach makes a second report for the same screen harmless.
            if (ProjectionDetachPolicy.shouldClose(activeDeviceName, deviceName)) liveActivity?.closeForDetach()
        }
    }
}
