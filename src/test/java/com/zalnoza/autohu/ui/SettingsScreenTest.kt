/*
 * Robolectric tests that drive SettingsActivity through its views and check the results in
 * AppPreferences, LicenseManager, the clipboard, toasts and started intents. The first test picks
 * a value in every spinner and flips both switches. It reads the stored values back, then reopens
 * the screen to see them shown again. The other tests cover the language choice recreating the
 * screen, the category buttons flipping sections, the info dialog and the back button. The last
 * test covers the license panel: status, QR code, copy buttons, rejected keys, and the contact
 * link with and without an activity to open it.
 */
package com.zalnoza.autohu.ui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.ViewFlipper
import com.zalnoza.autohu.R
import com.zalnoza.autohu.license.LicenseManager
import com.zalnoza.autohu.preferences.AppPreferences
import com.zalnoza.autohu.ui.settings.SettingsActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The application every AppPreferences and LicenseManager here is built on; the asserts rely
     * on these reading what the activity stored through the same application.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() drives the activity through creation to resumed, so each call gives a fresh instance
     * that must load its state from the stored preferences.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun select(activity: SettingsActivity, id: Int, position: Int) {
        activity.findViewById<Spinner>(id)!!.setSelection(position)
        // A spinner reports a new selection to its listener through the main looper. Without
        // idling it, the preference would not be written yet when the test reads it.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun everySpinnerAndSwitchIsStoredAndShownAgain() {
        val first = open()
        // Each position maps to one stored value, as the asserts below show: startup 1 is
        // "last_state", microphone 3 is "raw_mic", video inset 2 is "medium".
        select(first, R.id.startupSpinner, 1)
        select(first, R.id.videoProfileSpinner, 1)
        select(first, R.id.micInputSpinner, 3)
        select(first, R.id.videoInsetSpinner, 2)
        select(first, R.id.nightModeSpinner, 2)
        select(first, R.id.usbRecoverySpinner, 2)
        // A click runs the switch listener at once, so no idle is needed. The assertTrue below
        // relies on both switches starting unchecked.
        first.findViewById<Switch>(R.id.preferPhoneBluetoothAudioSwitch)!!.performClick()
        first.findViewById<Switch>(R.id.detailedUsbLogsSwitch)!!.performClick()

        val preferences = AppPreferences(app)
        assertEquals("last_state", preferences.startupMode)
        assertEquals("optimized_720p", preferences.videoProfileMode)
        assertEquals("raw_mic", preferences.micInputMode)
        assertEquals("medium", preferences.videoInsetMode)
        assertEquals("night", preferences.nightMode)
        assertEquals("patient", preferences.usbRecoveryMode)
        assertTrue(preferences.preferPhoneBluetoothAudio)
        assertTrue(preferences.detailedUsbLogs)

        // A new instance must restore every spinner position and switch from the stored values
        // alone.
        val reopened = open()
        mapOf(
            R.id.startupSpinner to 1, R.id.videoProfileSpinner to 1, R.id.micInputSpinner to 3,
            R.id.videoInsetSpinner to 2, R.id.nightModeSpinner to 2, R.id.usbRecoverySpinner to 2
        ).forEach { (id, position) -> assertEquals(position, reopened.findViewById<Spinner>(id)!!.selectedItemPosition) }
        assertTrue(reopened.findViewById<Switch>(R.id.preferPhoneBluetoothAudioSwitch)!!.isChecked)
        assertTrue(reopened.findViewById<Switch>(R.id.detailedUsbLogsSwitch)!!.isChecked)
    }

    @Test
    fun languageChoiceRecreatesTheScreenInThatLanguage() {
        // The controller is kept because the language change recreates the activity;
        // controller.get() is read again afterwards, expecting the recreated instance.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().findViewById<Spinner>(R.id.languageSpinner)!!.setSelection(1)
        ShadowLooper.idleMainLooper()

        // Position 1 of the language spinner is stored as "es".
        assertEquals("es", AppPreferences(app).language)
        val recreated = controller.get()
        // The expected label comes from the localized context for the stored language rather than
        // a fixed string, so the test follows the translation file.
        val spanishBack = AppPreferences.localizedContext(app).getString(R.string.back)
        assertEquals(spanishBack, ActivityViews(recreated).text(R.id.backButton))
        // Puts the language back to automatic; this runs only if the asserts above passed.
        AppPreferences(app).language = AppPreferences.LANGUAGE_AUTO
    }

    @Test
    fun categoriesSwitchSectionsInfoOpensDialogAndBackCloses() {
        val activity = open()
        val flipper = activity.findViewById<ViewFlipper>(R.id.settingsSectionFlipper)!!
        // General is clicked last so the flipper must move back from child 4 to child 0, not only
        // forward.
        listOf(
            R.id.audioCategoryButton to 1, R.id.videoCategoryButton to 2, R.id.usbCategoryButton to 3,
            R.id.licenseCategoryButton to 4, R.id.generalCategoryButton to 0
        ).forEach { (id, section) ->
            activity.findViewById<android.view.View>(id)!!.performClick()
            assertEquals(section, flipper.displayedChild)
        }

        // The info button must show an AlertDialog; a cast failure here means another dialog type
        // was shown.
        activity.findViewById<android.view.View>(R.id.settingsInfoButton)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.settings_info_title), shadowOf(dialog).title)

        // Back finishes the activity rather than switching sections.
        activity.findViewById<android.view.View>(R.id.backButton)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun licenseSectionShowsCopiesRefusesWrongKeysAndOpensContact() {
        val activity = open()
        val views = ActivityViews(activity)
        val license = LicenseManager(app)
        // The status text is kept to check later that rejected keys leave it unchanged.
        val status = views.text(R.id.licenseStatusText)
        assertTrue(status.contains(license.deviceId()))
        assertTrue(status.contains(license.localizedStatusLabel(app)))
        // The QR view must hold a BitmapDrawable with a bitmap; any other drawable type fails the
        // cast.
        assertNotNull((activity.findViewById<ImageView>(R.id.licenseQrImage)!!.drawable as BitmapDrawable).bitmap)
        assertEquals(license.licenseUrl(), views.text(R.id.licenseLinkText))

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Each copy replaces the primary clip, so item 0 holds the device id first and the license
        // link after the second click.
        views.view(R.id.copyDeviceIdButton).performClick()
        assertEquals(license.deviceId(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        views.view(R.id.copyLicenseLinkButton).performClick()
        assertEquals(license.licenseUrl(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Both a blank key and a padded non-empty key must give the failure toast and leave the
        // status text as it was.
        listOf("", "  MEUCIQDx0w8lWvY0gqcB3Ww==  ").forEach { key ->
            activity.findViewById<EditText>(R.id.licenseKeyInput)!!.setText(key)
            views.view(R.id.activateLicenseButton).performClick()
            assertEquals(app.getString(R.string.license_activation_failed), ShadowToast.getTextOfLatestToast())
            assertEquals(status, views.text(R.id.licenseStatusText))
        }
        // A refused key is never stored and the license stays locked.
        assertNull(license.storedLicenseKey())
        assertFalse(license.isUnlocked())

        views.view(R.id.openLicenseContactButton).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(license.licenseUrl()), opened.data)

        // With activity checking on, startActivity throws when no activity resolves the intent.
        // The button must then show the contact-unavailable toast instead of crashing.
        shadowOf(app).checkActivities(true)
        views.view(R.id.openLicenseContactButton).performClick()
        assertEquals(app.getString(R.string.license_contact_unavailable), ShadowToast.getTextOfLatestToast())
    }
}
