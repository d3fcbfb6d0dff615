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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainUsbFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var phone: StandInPhone

    @Before
    fun openMainScreen() {
        // A head unit has been up for a while before a phone is plugged in.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // Detailed logs record every state change, which the tests read back.
        AppPreferences(app).detailedUsbLogs = true
        HeadUnitConnectionController.resetForUserRequest()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        phone = StandInPhone(app)
    }

    private fun lastAttempt(titleId: Int) =
        app.getString(R.string.main_last_attempt_format, app.getString(titleId))

    private fun plugInWithPermission() {
        phone.plugIn()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StandInUsbHost.approvePermission())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pluggedPhoneIsSwitchedToAccessoryModeAndProjectionStarts() {
        val normal = phone.plugIn()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(normal.deviceName), StandInUsbHost.pendingPermissionDevices.map { it.deviceName })
        assertTrue(StandInUsbHost.approvePermission())

        // The balanced recovery mode waits 1500 ms before the automatic attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertTrue(phone.accessoryStrings.isEmpty())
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
        assertEquals(accessory.deviceName, started.getStringExtra(ProjectionActivity.EXTRA_DEVICE_NAME))
    }

    @Test
    fun tryButtonNegotiatesAoaAndShowsTheResult() {
        plugInWithPermission()
        ActivityViews(activity).view(R.id.tryConnectionButton).performClick()
        assertTrue(StandInUsbHost.runUntil { phone.isAccessoryMode })
        assertTrue(StandInUsbHost.runUntil { ActivityViews(activity).text(R.id.lastAttemptText) == lastAttempt(R.string.attempt_aoa_sent_title) })
        assertEquals(6, phone.accessoryStrings.size)
    }

    @Test
    fun deniedPermissionGivesErrorState() {
        phone.plugIn()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StandInUsbHost.denyPermission())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(HeadUnitConnectionController.state is HeadUnitConnectionState.Error)
        assertEquals(app.getString(R.string.state_error), ActivityViews(activity).text(R.id.statusTitle))
        assertEquals(app.getString(R.string.main_hint_review_diagnostics), ActivityViews(activity).text(R.id.statusHintText))
    }

    @Test
    fun withoutUsbHostTheAttemptReportsHostUnavailable() {
        StandInUsbHost.setUsbHostFeature(app, false)
        plugInWithPermission()
        ActivityViews(activity).view(R.id.tryConnectionButton).performClick()
        assertTrue(StandInUsbHost.runUntil { ActivityViews(activity).text(R.id.lastAttemptText) == lastAttempt(R.string.attempt_usb_host_unavailable_title) })
        assertTrue(phone.accessoryStrings.isEmpty())
    }

    @Test
    fun phoneWithoutAoaAnswerGivesIncompleteResult() {
        phone.answersGetProtocol = false
        plugInWithPermission()
        ActivityViews(activity).view(R.id.tryConnectionButton).performClick()
        assertTrue(StandInUsbHost.runUntil { ActivityViews(activity).text(R.id.lastAttemptText) == lastAttempt(R.string.attempt_incomplete_title) })
        assertTrue(HeadUnitConnectionController.state is HeadUnitConnectionState.AttemptIncomplete)
        assertTrue(phone.accessoryStrings.isEmpty())
    }

    @Test
    fun unplugDisconnectsAndClearsTheSelectedDevice() {
        plugInWithPermission()
        assertTrue(HeadUnitConnectionController.lastSnapshot != null)
        ShadowLog.clear()
        phone.unplug()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("AutoHU_HeadUnit").any { it.msg == "State=Disconnected" })
        assertEquals(null, HeadUnitConnectionController.lastSnapshot)
        assertEquals(app.getString(R.string.no_usb_device_summary), ActivityViews(activity).text(R.id.deviceSummary))
        ActivityViews(activity).view(R.id.tryConnectionButton).performClick()
        assertTrue(StandInUsbHost.runUntil { ActivityViews(activity).text(R.id.lastAttemptText) == lastAttempt(R.string.attempt_no_usb_title) })
        assertTrue(app.getSystemService(UsbManager::class.java)!!.deviceList.isEmpty())
    }
}
