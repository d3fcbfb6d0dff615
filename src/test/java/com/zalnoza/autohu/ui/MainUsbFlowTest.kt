/*
 * Runs MainActivity's USB flow against a StandInPhone: permission prompts, the automatic attempt
 * after the recovery delay, a Try press ahead of that attempt, a denied permission, a missing host
 * feature, a phone that gives no AOA answer, and an unplug. The full test follows the phone into
 * accessory mode and the launch of ProjectionActivity with the centred surface. It then checks
 * that finishing the projection with Back neither finishes MainActivity nor starts a new
 * projection. State is read back through log tags, toasts and views.
 */
package com.zalnoza.autohu.ui

import android.hardware.usb.UsbManager
import android.os.Looper
import com.zalnoza.autohu.R
import com.zalnoza.autohu.headunit.HeadUnitConnectionController
import com.zalnoza.autohu.headunit.HeadUnitConnectionState
import com.zalnoza.autohu.headunit.aoa.AoaAccessoryIdentity
import com.zalnoza.autohu.preferences.AppPreferences
import com.zalnoza.autohu.standin.StandInPhone
import com.zalnoza.autohu.standin.StandInUsbHost
import com.zalnoza.autohu.ui.main.MainActivity
import com.zalnoza.autohu.ui.projection.ProjectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainUsbFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var phone: StandInPhone

    @Before
    fun openMainScreen() {
        // A head unit has been up for a while before a phone is plugged in.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // Detailed logs record every state change, which the tests read back.
        AppPreferences(app).detailedUsbLogs = true
        HeadUnitConnectionController.resetForUserRequest()
        // The controller is kept so the full-flow test can pause, stop and restart MainActivity
        // around the projection.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = main.get()
        phone = StandInPhone(app)
    }

    /**
     * Builds the text the last-attempt view shows for a given attempt title.
     */
    private fun lastAttempt(titleId: Int) =
        app.getString(R.string.main_last_attempt_format, app.getString(titleId))

    private fun plugInWithPermission() {
        phone.plugIn()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StandInUsbHost.approvePermission())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    fun pluggedPhoneIsSwitchedToAccessoryModeAndProjectionStartsThenBackKeepsMain() {
        val normal = phone.plugIn()
        shadowOf(Looper.getMainLooper()).idle()
        // At this point only the normal-mode device is waiting for permission.
        assertEquals(listOf(normal.deviceName), StandInUsbHost.pendingPermissionDevices.map { it.deviceName })
        assertTrue(StandInUsbHost.approvePermission())

        // The balanced recovery mode waits 1500 ms before the automatic attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertTrue(ShadowLog.getLogsForTag("AutoHU_USB").any { it.msg == "USB permission result granted=true device=${normal.deviceName}" })
        // At 1400 ms, still short of the 1500 ms delay, permission is logged but no accessory
        // strings have been sent.
        assertTrue(phone.accessoryStrings.isEmpty())
        // Runs past the delay until the phone has switched and its re-enumerated device is waiting
        // for permission too.
        assertTrue(StandInUsbHost.runUntil { phone.isAccessoryMode && StandInUsbHost.pendingPermissionDevices.isNotEmpty() })
        val identity = AoaAccessoryIdentity.profiles.first()
        assertEquals(
            listOf(identity.manufacturer, identity.model, identity.description, identity.version, identity.uri, identity.serial),
            phone.accessoryStrings.values.toList()
        )
        assertEquals(app.getString(R.string.attempt_aoa_sent_title), HeadUnitConnectionController.lastAttemptResult!!.title)
        assertTrue(ShadowLog.getLogsForTag("AutoHU_HeadUnit").any { it.msg == "State=WaitingForAccessoryReenumeration" })

        val accessory = phone.currentDevice!!
        assertTrue(StandInUsbHost.approvePermission())
        assertTrue(StandInUsbHost.runUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ProjectionActivity::class.java.name, started.component!!.className)
        // The extra names the accessory device, not the normal-mode one that was plugged in first.
        assertEquals(accessory.deviceName, started.getStringExtra(ProjectionActivity.EXTRA_DEVICE_NAME))

        // Android stops the main screen under the projection and restarts it before the finishing
        // projection is destroyed.
        AppPreferences(app).videoProfileMode = AppPreferences.VIDEO_PROFILE_COMPAT_720P
        main.pause().stop()
        val projection = Robolectric.buildActivity(ProjectionActivity::class.java, started).setup()
        val surface = ActivityViews(projection.get()).view(R.id.projectionSurface)
        // On this 1024x600 mdpi screen the 1280x720 surface is centred: left (1024 - 1280) / 2 =
        // -128, top (600 - 720) / 2 = -60.
        assertEquals(listOf(-128, -60, 1280, 720), listOf(surface.left, surface.top, surface.width, surface.height))
        val running = app.getString(R.string.projection_status_running)
        assertTrue(StandInUsbHost.runUntil { ActivityViews(projection.get()).text(R.id.projectionStatusText) == running })
        projection.get().onBackPressed()
        assertTrue(projection.get().isFinishing)
        // The order follows the comment above: MainActivity restarts while the projection is
        // finishing but not yet destroyed.
        projection.pause()
        main.restart().resume()
        projection.stop().destroy()
        // Two seconds cover the delays that MainActivity may have posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(activity.isFinishing)
        // No new ProjectionActivity start: ending the projection with Back must not make
        // MainActivity launch it again.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Matches by prefix, because only the outcome word and what follows it differ between entries.
     */
    private fun autoAttemptLogged(outcome: String) =
        ShadowLog.getLogsForTag("AutoHU_Main").any { it.msg.startsWith("Auto attempt $outcome") }

    /** Presses Try before the automatic attempt is due: the result is the press's, shown as its toast. */
    private fun pressTryAndAwaitToast(titleId: Int) {
        ActivityViews(activity).view(R.id.tryConnectionButton).performClick()
        assertTrue(StandInUsbHost.runUntil { ShadowToast.getTextOfLatestToast() == app.getString(titleId) })
        assertEquals(lastAttempt(titleId), ActivityViews(activity).text(R.id.lastAttemptText))
        // The automatic attempt has not run, so the toast and the last-attempt text come from the
        // press.
        assertFalse(autoAttemptLogged("executing"))
    }

    @Test
    fun tryButtonNegotiatesAoaAndShowsTheResult() {
        plugInWithPermission()
        pressTryAndAwaitToast(R.string.attempt_aoa_sent_title)
        // The phone left for accessory mode, so the automatic attempt is dropped when it comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(autoAttemptLogged("canceled"))
        assertFalse(autoAttemptLogged("executing"))
        assertTrue(phone.isAccessoryMode)
        // The Try press sent all six accessory strings.
        assertEquals(6, phone.accessoryStrings.size)
    }

    @Test
    fun deniedPermissionGivesErrorState() {
        phone.plugIn()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StandInUsbHost.denyPermission())
        shadowOf(Looper.getMainLooper()).idle()
        // A denied prompt moves the controller into an Error state, and the main screen shows the
        // error title and the diagnostics hint.
        assertTrue(HeadUnitConnectionController.state is HeadUnitConnectionState.Error)
        assertEquals(app.getString(R.string.state_error), ActivityViews(activity).text(R.id.statusTitle))
        assertEquals(app.getString(R.string.main_hint_review_diagnostics), ActivityViews(activity).text(R.id.statusHintText))
    }

    @Test
    fun withoutUsbHostTheAttemptReportsHostUnavailable() {
        // With the host feature off, the attempt reports it and sends no accessory strings to the
        // phone.
        StandInUsbHost.setUsbHostFeature(app, false)
        plugInWithPermission()
        pressTryAndAwaitToast(R.string.attempt_usb_host_unavailable_title)
        assertTrue(phone.accessoryStrings.isEmpty())
    }

    @Test
    fun phoneWithoutAoaAnswerGivesIncompleteResult() {
        // The phone ignores the AOA protocol request, so the attempt stops as incomplete and sends
        // no strings.
        phone.answersGetProtocol = false
        plugInWithPermission()
        pressTryAndAwaitToast(R.string.attempt_incomplete_title)
        assertTrue(HeadUnitConnectionController.state is HeadUnitConnectionState.AttemptIncomplete)
        assertTrue(phone.accessoryStrings.isEmpty())
    }

    @Test
    fun unplugDisconnectsAndClearsTheSelectedDevice() {
        plugInWithPermission()
        assertTrue(HeadUnitConnectionController.lastSnapshot != null)
        // Logs are cleared so that the Disconnected entry found below can only come from the
        // unplug.
        ShadowLog.clear()
        phone.unplug()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("AutoHU_HeadUnit").any { it.msg == "State=Disconnected" })
        assertEquals(null, HeadUnitConnectionController.lastSnapshot)
        assertEquals(app.getString(R.string.no_usb_device_summary), ActivityViews(activity).text(R.id.deviceSummary))
        ActivityViews(activity).view(R.id.tryConnectionButton).performClick()
        // With no device attached, Try records the no-USB attempt title.
        assertTrue(StandInUsbHost.runUntil { ActivityViews(activity).text(R.id.lastAttemptText) == lastAttempt(R.string.attempt_no_usb_title) })
        assertTrue(app.getSystemService(UsbManager::class.java)!!.deviceList.isEmpty())
    }
}
