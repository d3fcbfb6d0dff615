/*
 * Opens MainActivity with no USB host feature and no earlier attempt, then checks the
 * waiting-state title, hint and grey dot, the host line, the EN language label, the trial badge
 * and hint, and the empty device and attempt texts. Clicking settings and diagnostics must start
 * those two screens.
 */
package com.zalnoza.autohu.ui

import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.zalnoza.autohu.R
import com.zalnoza.autohu.headunit.HeadUnitConnectionController
import com.zalnoza.autohu.ui.diagnostics.DiagnosticsActivity
import com.zalnoza.autohu.ui.main.MainActivity
import com.zalnoza.autohu.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun showsStateHostLanguageTrialAndOpensOtherScreens() {
        val app = RuntimeEnvironment.getApplication()
        // With the feature off, the host line shows the no string.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, false)
        // A new app has made no attempt yet.
        HeadUnitConnectionController.resetForUserRequest()
        // The static field is cleared by reflection, so no attempt from an earlier test shows in
        // the last-attempt text.
        ReflectionHelpers.setStaticField(HeadUnitConnectionController::class.java, "lastAttemptResult", null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = ActivityViews(activity)

        assertEquals(app.getString(R.string.state_waiting_phone), binding.text(R.id.statusTitle))
        assertEquals(app.getString(R.string.main_hint_connect_phone), binding.text(R.id.statusHintText))
        // rgb(96, 125, 139) is the dot colour for the waiting state.
        assertEquals(Color.rgb(96, 125, 139), (binding.view(R.id.statusDot).background as GradientDrawable).color!!.defaultColor)
        assertEquals(app.getString(R.string.usb_host_status, app.getString(R.string.no)), binding.text(R.id.usbHostText))
        assertEquals("EN", binding.text(R.id.languageText))
        assertEquals(app.getString(R.string.main_trial_badge), binding.text(R.id.mainTrialBadge))
        assertEquals(app.getString(R.string.main_license_hint), binding.text(R.id.mainLicenseHintText))
        assertEquals(app.getString(R.string.no_usb_device_summary), binding.text(R.id.deviceSummary))
        assertEquals(app.getString(R.string.no_attempt_yet), binding.text(R.id.lastAttemptText))

        binding.view(R.id.settingsButton).performClick()
        // nextStartedActivity removes the intent it returns, so the diagnostics check below sees
        // only the second click.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        binding.view(R.id.diagnosticsButton).performClick()
        assertEquals(DiagnosticsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
