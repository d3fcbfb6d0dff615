/*
 * Robolectric tests that run ProjectionActivity against a simulated phone attached through
 * Robolectric's UsbManager. startProjection plugs the phone in and sends the AOA start-accessory
 * control request. It waits for the phone to come back in accessory mode, registers that device
 * with permission, and opens the activity with its name until the status reads running. The tests
 * then check what the phone recorded: offered channels, media acks, input, sensor and microphone
 * traffic, video recovery, disconnects, shutdown, and the expired-trial panel. Waits go through
 * StandInUsbHost.runUntil, whose boolean result each test asserts. After each test, the phone is
 * unplugged and the session is allowed to finish before the activity is destroyed.
 */
package com.zalnoza.autohu.ui.projection

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zalnoza.autohu.R
import com.zalnoza.autohu.headunit.aoa.AoaConstants
import com.zalnoza.autohu.headunit.input.ProjectionTouchMapper
import com.zalnoza.autohu.headunit.video.ProjectionDisplayProfiles
import com.zalnoza.autohu.license.LicenseManager
import com.zalnoza.autohu.preferences.AppPreferences
import com.zalnoza.autohu.standin.ChannelKind
import com.zalnoza.autohu.standin.StandInPhone
import com.zalnoza.autohu.standin.StandInUsbHost
import com.zalnoza.autohu.standin.TouchPointer
import com.zalnoza.autohu.ui.ActivityViews
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import com.zalnoza.autohu.standin.KeyEvent as PhoneKey

@RunWith(RobolectricTestRunner::class)
class ProjectionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * JUnit builds a new test instance per test method, so each test gets its own phone and its
     * own recorded traffic.
     */
    private val phone = StandInPhone(app)
    private lateinit var controller: ActivityController<ProjectionActivity>
    private lateinit var deviceName: String

    /**
     * Both getters look the activity up again on each read, so runUntil conditions see current
     * views and status text.
     */
    private val activity get() = controller.get()
    private val status get() = ActivityViews(activity).text(R.id.projectionStatusText)

    private fun view(id: Int) = ActivityViews(activity).view(id)

    /** Opens the screen for [name] as MainActivity starts it. */
    private fun open(name: String) {
        deviceName = name
        // The activity learns which USB device to project from this extra alone.
        val intent = Intent(app, ProjectionActivity::class.java).putExtra(ProjectionActivity.EXTRA_DEVICE_NAME, name)
        controller = Robolectric.buildActivity(ProjectionActivity::class.java, intent).setup()
    }

    /** Brings the phone up in accessory mode with permission and projects it until the session runs. */
    private fun startProjection() {
        val normal = phone.plugIn()
        shadowOf(usbManager).addOrUpdateUsbDevice(normal, true)
        // A vendor OUT control transfer with AOA_START_ACCESSORY, no data and a 1000 ms timeout
        // asks the phone to re-enumerate as an accessory.
        usbManager.openDevice(normal)!!.controlTransfer(
            AoaConstants.REQUEST_TYPE_OUT_VENDOR, AoaConstants.AOA_START_ACCESSORY, 0, 0, null, 0, 1000
        )
        assertTrue(StandInUsbHost.runUntil { phone.isAccessoryMode })
        // After the switch, the phone appears as a different UsbDevice, which must be registered
        // with permission before the activity opens it.
        val accessory = phone.currentDevice!!
        shadowOf(usbManager).addOrUpdateUsbDevice(accessory, true)
        open(accessory.deviceName)
        // Every test that projects starts from a session whose status text reads running.
        assertTrue(StandInUsbHost.runUntil { status == app.getString(R.string.projection_status_running) })
    }

    @After
    fun unplugAndClose() {
        if (!::controller.isInitialized) return
        phone.unplug()
        // A null session counts as finished, as on the expired-trial screen. The phone is
        // unplugged first so the session ends before destroy().
        StandInUsbHost.runUntil { activity.session?.isFinished ?: true }
        controller.destroy()
    }

    @Test
    fun sessionOffersChannelsDecodesAndAcksVideo() {
        startProjection()
        val aap = phone.aap
        // Channel 1 needs 4 acks (codec config plus three frames), and exactly three channels must
        // have acked (video and both audio) before the counts are compared.
        assertTrue(StandInUsbHost.runUntil { (aap.mediaAcks[1] ?: 0) == 4 && aap.mediaAcks.size == 3 })
        val discovery = aap.serviceDiscovery!!
        assertEquals(
            listOf(ChannelKind.VIDEO, ChannelKind.INPUT, ChannelKind.SENSOR, ChannelKind.MICROPHONE, ChannelKind.AUDIO, ChannelKind.AUDIO),
            discovery.channels.map { it.kind }
        )
        // The profile is built from the same activity, so the offered video config and touch size
        // must match it field by field.
        val profile = ProjectionDisplayProfiles.from(activity)
        val video = discovery.channelsOf(ChannelKind.VIDEO).single().videoConfigs.single()
        assertEquals(listOf(profile.resolutionType, profile.marginWidth, profile.marginHeight, profile.densityDpi),
            listOf(video.resolution, video.marginWidth, video.marginHeight, video.dpi))
        val input = discovery.channelsOf(ChannelKind.INPUT).single()
        assertEquals(profile.touchWidth to profile.touchHeight, input.touchWidth to input.touchHeight)
        assertEquals(listOf(3, 1), discovery.channelsOf(ChannelKind.AUDIO).map { it.audioType })
        assertEquals("AutoHU", discovery.headUnitName)
        // Every media message the phone sent has been acked once on the same channel.
        assertEquals(aap.mediaMessagesSent, aap.mediaAcks)
        // The session counts 3 frames against 4 video messages sent, so the codec config message
        // is not counted.
        assertEquals(3, activity.session!!.videoFramesQueued)
        // Six channels were offered and each open answered with status 0.
        assertEquals(listOf(0, 0, 0, 0, 0, 0), aap.channelOpenResponses.values.toList())
        assertTrue(aap.errors.isEmpty())
    }

    @Test
    fun phoneBluetoothAudioLeavesOutAudioChannels() {
        // Set before the session starts so service discovery is built with it; the offer must then
        // hold no AUDIO channel.
        AppPreferences(app).preferPhoneBluetoothAudio = true
        startProjection()
        assertTrue(StandInUsbHost.runUntil { phone.aap.serviceDiscovery != null })
        assertEquals(emptyList<Any>(), phone.aap.serviceDiscovery!!.channelsOf(ChannelKind.AUDIO))
    }

    @Test
    fun touchSteeringBroadcastAndScreenKeyReachThePhone() {
        startProjection()
        // Waits until the input binding is answered with 0 so the events below are sent on a bound
        // channel.
        assertTrue(StandInUsbHost.runUntil { phone.aap.bindingResponses == listOf(0) })
        val overlay = view(R.id.projectionTouchOverlay)
        val time = SystemClock.uptimeMillis()
        overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 60f, 0))
        // The expected phone coordinates come from the same mapper with the overlay size and
        // profile; the !! fails the test if it maps to null.
        val point = ProjectionTouchMapper.map(100f, 60f, overlay.width, overlay.height, ProjectionDisplayProfiles.from(activity))!!
        app.sendBroadcast(Intent("com.eryanet.music.next"))
        // Only ACTION_DOWN is dispatched, so the test expects a single HEADSETHOOK down for
        // play/pause, while the broadcast yields a MEDIA_NEXT down and up.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))

        assertTrue(StandInUsbHost.runUntil { phone.aap.keyEvents.size == 3 && phone.aap.touchEvents.isNotEmpty() })
        val touch = phone.aap.touchEvents.single()
        assertEquals(listOf(TouchPointer(point.x, point.y, 0)), touch.pointers)
        assertEquals(MotionEvent.ACTION_DOWN, touch.action)
        // The broadcast arrives through the main looper, after the screen key.
        assertEquals(
            listOf(
                PhoneKey(KeyEvent.KEYCODE_HEADSETHOOK, true, 0, false),
                PhoneKey(KeyEvent.KEYCODE_MEDIA_NEXT, true, 0, false),
                PhoneKey(KeyEvent.KEYCODE_MEDIA_NEXT, false, 0, false)
            ),
            phone.aap.keyEvents
        )
    }

    @Test
    fun sensorsAndMicrophoneFollowThePhone() {
        // Granted so the microphone can open; the test expects status 0 and at least three frames.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Forced to night before starting, so the first sensor event must be night=true with
        // driving status 0.
        AppPreferences(app).nightMode = AppPreferences.NIGHT_MODE_NIGHT
        startProjection()
        val aap = phone.aap
        assertTrue(StandInUsbHost.runUntil { aap.nightModeEvents == listOf(true) && aap.drivingStatusEvents == listOf(0) })
        // Changing the preference mid-session must push a second night-mode event, false.
        AppPreferences(app).nightMode = AppPreferences.NIGHT_MODE_DAY
        assertTrue(StandInUsbHost.runUntil { aap.nightModeEvents == listOf(true, false) })

        // The phone opens the microphone when its channel opens and closes it after three frames,
        // so exactly one open and one close are expected.
        assertTrue(StandInUsbHost.runUntil { aap.microphoneRequestsSent == listOf(true, false) })
        assertEquals(0, aap.microphoneResponses.single())
        val frames = aap.microphoneFrames
        assertTrue(frames >= 3)
        // Frames already in flight when the phone closed it may still land; after that none follow.
        Thread.sleep(300)
        val settled = aap.microphoneFrames
        Thread.sleep(300)
        assertEquals(settled, aap.microphoneFrames)
    }

    @Test
    fun recoverVideoSendsProjectedFocus() {
        startProjection()
        // Waits for the video setup answer on channel 1 so recovery acts on a started video
        // channel.
        assertTrue(StandInUsbHost.runUntil { phone.aap.setupResponses.containsKey(1) })
        view(R.id.projectionMenuButton).performClick()
        assertEquals(View.VISIBLE, view(R.id.projectionQuickMenu).visibility)
        view(R.id.projectionRecoverButton).performClick()
        assertEquals(app.getString(R.string.projection_recovery_requested), ShadowToast.getTextOfLatestToast())
        // Recovery must reach the phone as a video focus indication with mode 1 and the
        // unrequested flag set.
        assertTrue(StandInUsbHost.runUntil { phone.aap.videoFocusIndications.any { it.mode == 1 && it.unrequested == true } })
        view(R.id.projectionMenuCloseButton).performClick()
        assertEquals(View.GONE, view(R.id.projectionQuickMenu).visibility)
    }

    @Test
    fun unplugShowsDisconnectOverlayAndEndsTheSession() {
        startProjection()
        // Unplugging mid-session must show the disconnect overlay with its text, then finish both
        // the session and the activity.
        phone.unplug()
        val overlay = view(R.id.projectionDisconnectOverlay) as TextView
        assertTrue(StandInUsbHost.runUntil { overlay.visibility == View.VISIBLE })
        assertEquals(app.getString(R.string.projection_usb_disconnected), overlay.text.toString())
        assertTrue(StandInUsbHost.runUntil { activity.session!!.isFinished && activity.isFinishing })
        // A plain unplug leaves no launch suppression for the device.
        assertFalse(ProjectionActivity.isLaunchSuppressedFor(deviceName))
    }

    @Test
    fun phoneShutdownFinishesAndSuppressesRelaunchUntilDetach() {
        startProjection()
        // A ping answer shows the session is fully up before the phone asks to shut down.
        assertTrue(StandInUsbHost.runUntil { phone.aap.pingResponses.isNotEmpty() })
        phone.sendShutdownRequest()
        assertTrue(StandInUsbHost.runUntil { status == app.getString(R.string.projection_status_finished) })
        // The head unit must answer the phone's SHUTDOWN_REQUEST before finishing.
        assertTrue(phone.aap.shutdownResponseSeen)
        // After a phone-side shutdown, relaunch is suppressed while the device is still attached
        // and still counted as active.
        assertTrue(ProjectionActivity.isLaunchSuppressedFor(deviceName))
        assertTrue(ProjectionActivity.isActiveFor(deviceName))
        phone.unplug()
        // Unplugging the phone lifts the suppression.
        assertTrue(StandInUsbHost.runUntil { !ProjectionActivity.isLaunchSuppressedFor(deviceName) })
    }

    @Test
    fun expiredTrialShowsPanelRefusesWrongKeyAndCloses() {
        // The trial start is written 8 days back (691,200,000 ms) with commit(), so it is on disk
        // before the activity reads it; the panel assert relies on the trial being shorter than
        // that.
        app.getSharedPreferences("autohu_license", Context.MODE_PRIVATE).edit()
            .putLong("trial_started_at", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit()
        // No phone backs this device name; the panel must show without any USB traffic.
        open("/dev/bus/usb/001/099")
        assertEquals(View.VISIBLE, view(R.id.trialExpiredPanel).visibility)
        assertEquals(
            app.getString(R.string.trial_expired_device_id, LicenseManager(app).deviceId()),
            ActivityViews(activity).text(R.id.trialExpiredDeviceIdText)
        )
        assertNotNull((view(R.id.trialExpiredQrImage) as ImageView).drawable)
        (view(R.id.trialExpiredLicenseInput) as EditText).setText("not-a-key")
        view(R.id.trialExpiredActivateButton).performClick()
        assertEquals(app.getString(R.string.license_activation_failed), ShadowToast.getTextOfLatestToast())
        // A refused key starts no session.
        assertNull(activity.session)

        view(R.id.trialExpiredCloseButton).performClick()
        assertTrue(activity.isFinishing)
        // Closing the panel suppresses relaunch for the device until onUsbDeviceDetached is called
        // for it.
        assertTrue(ProjectionActivity.isLaunchSuppressedFor(deviceName))
        ProjectionActivity.onUsbDeviceDetached(deviceName)
        assertFalse(ProjectionActivity.isLaunchSuppressedFor(deviceName))
    }
}
