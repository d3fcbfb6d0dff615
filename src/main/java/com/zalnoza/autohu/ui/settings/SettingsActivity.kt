/*
 * Builds the settings screen, where each control reads its current value from AppPreferences and
 * writes changes straight back to it, so there is no separate save step. Five category buttons
 * switch a view flipper between sections. The chosen section index is kept in selectedSection and
 * carried across recreation through the saved-instance bundle. Spinners map display positions to
 * stored string values through parallel label and value lists. The license section takes its
 * device ID, status and link from LicenseManager and refreshes the status text after a successful
 * activation.
 */
package com.zalnoza.autohu.ui.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import com.zalnoza.autohu.R
import com.zalnoza.autohu.databinding.ActivitySettingsBinding
import com.zalnoza.autohu.diagnostics.ClipboardExporter
import com.zalnoza.autohu.license.LicenseManager
import com.zalnoza.autohu.license.LicenseQrBitmapFactory
import com.zalnoza.autohu.preferences.AppPreferences

/**
 * Every listener below writes to preferences or licenseManager, so both lateinit fields must be
 * assigned in onCreate before any setup method runs.
 */
class SettingsActivity : Activity() {
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var preferences: AppPreferences
    private lateinit var licenseManager: LicenseManager
    /**
     * Holds the index of the flipper child and highlighted nav button, always clamped to
     * SECTION_GENERAL..SECTION_LICENSE by showSection.
     */
    private var selectedSection = SECTION_GENERAL

    /**
     * Wraps the base context before the activity uses it, so resources and getString calls follow
     * the language preference; recreate() after a language change runs through here again.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppPreferences.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        preferences = AppPreferences(this)
        licenseManager = LicenseManager(this)

        // The spinners and license section read preferences and licenseManager, so they must run
        // after both are created above.
        setupLanguageSpinner()
        setupStartupSpinner()
        setupVideoProfileSpinner()
        setupMicInputSpinner()
        setupVideoInsetSpinner()
        setupNightModeSpinner()
        setupUsbRecoverySpinner()
        setupLicenseSection()
        // On a fresh start there is no bundle, so the first section is shown; after recreation the
        // saved index is restored.
        setupCategoryNavigation(savedInstanceState?.getInt(KEY_SELECTED_SECTION) ?: SECTION_GENERAL)

        binding.settingsInfoButton.setOnClickListener { showSettingsInfo() }

        // The stored value is applied before the listener is attached, so setting the initial
        // state does not write it back to preferences.
        binding.preferPhoneBluetoothAudioSwitch.isChecked = preferences.preferPhoneBluetoothAudio
        binding.preferPhoneBluetoothAudioSwitch.setOnCheckedChangeListener { _, isChecked ->
            preferences.preferPhoneBluetoothAudio = isChecked
        }

        binding.detailedUsbLogsSwitch.isChecked = preferences.detailedUsbLogs
        binding.detailedUsbLogsSwitch.setOnCheckedChangeListener { _, isChecked ->
            preferences.detailedUsbLogs = isChecked
        }

        binding.backButton.setOnClickListener { finish() }
    }

    /**
     * Saves the section index so that a language-triggered recreate() or a configuration change
     * reopens the same section.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_SELECTED_SECTION, selectedSection)
        super.onSaveInstanceState(outState)
    }

    private fun setupCategoryNavigation(initialSection: Int) {
        // The list order defines the section numbers: a button's index is passed to showSection
        // and used directly as the flipper child index. The flipper's children must therefore
        // follow the same order.
        val categoryButtons = listOf(
            binding.generalCategoryButton,
            binding.audioCategoryButton,
            binding.videoCategoryButton,
            binding.usbCategoryButton,
            binding.licenseCategoryButton
        )
        categoryButtons.forEachIndexed { index, button ->
            button.setOnClickListener { showSection(index, categoryButtons) }
        }
        showSection(initialSection, categoryButtons)
    }

    private fun showSection(section: Int, categoryButtons: List<View>) {
        // Clamps out-of-range indexes, for example a restored 7 becomes 4 and -1 becomes 0, before
        // the value reaches displayedChild.
        selectedSection = section.coerceIn(SECTION_GENERAL, SECTION_LICENSE)
        binding.settingsSectionFlipper.displayedChild = selectedSection
        // Repaints every button so that only the one matching selectedSection carries the selected
        // background.
        categoryButtons.forEachIndexed { index, button ->
            button.setBackgroundResource(
                if (index == selectedSection) {
                    R.drawable.autohu_nav_selected
                } else {
                    R.drawable.autohu_nav_normal
                }
            )
        }
    }

    private fun setupLanguageSpinner() {
        val labels = listOf(getString(R.string.language_auto), "Espanol", "English")
        // Positions line up with labels: position 1 stores "es" and position 2 stores "en".
        val values = listOf("auto", "es", "en")
        binding.languageSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, labels).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }
        // indexOf returns -1 for a stored value that is not in the list, and coerceAtLeast turns
        // that into position 0, which is the auto entry.
        binding.languageSpinner.setSelection(values.indexOf(preferences.language).coerceAtLeast(0))
        binding.languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val newLanguage = values[position]
                // The spinner also reports the initial selection. Without this equality check,
                // that first callback would call recreate(), the new instance would get the same
                // callback, and the screen would restart endlessly. Only a real change rebuilds
                // the activity under the new locale.
                if (preferences.language != newLanguage) {
                    preferences.language = newLanguage
                    recreate()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupLicenseSection() {
        // The same URL feeds the QR image, the visible link, the copy button and the open-contact
        // button, so all four always match.
        val url = licenseManager.licenseUrl()
        binding.licenseStatusText.text = getString(
            R.string.license_status_format,
            licenseManager.localizedStatusLabel(this),
            licenseManager.deviceId()
        )
        binding.licenseQrImage.setImageBitmap(LicenseQrBitmapFactory.create(url, 420))
        binding.licenseLinkText.text = url
        binding.copyDeviceIdButton.setOnClickListener {
            ClipboardExporter.copy(this, "AutoHU device ID", licenseManager.deviceId())
            Toast.makeText(this, R.string.device_id_copied, Toast.LENGTH_LONG).show()
        }
        binding.copyLicenseLinkButton.setOnClickListener {
            ClipboardExporter.copy(this, "AutoHU license link", url)
            Toast.makeText(this, R.string.license_link_copied, Toast.LENGTH_LONG).show()
        }
        // A missing stored key shows as an empty field.
        binding.licenseKeyInput.setText(licenseManager.storedLicenseKey().orEmpty())
        // Accepts either the keyboard's Done action or a hardware Enter key. Only the key-up event
        // counts, so a single press does not activate twice. Returning true consumes the event.
        binding.licenseKeyInput.setOnEditorActionListener { _, actionId, event ->
            val submittedByEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            if (actionId == EditorInfo.IME_ACTION_DONE || submittedByEnter) {
                activateLicenseFromSettings()
                true
            } else {
                false
            }
        }
        binding.activateLicenseButton.setOnClickListener {
            activateLicenseFromSettings()
        }
        binding.openLicenseContactButton.setOnClickListener {
            // runCatching catches the failure from startActivity when no app can open the URL, or
            // when the URL is unusable, and shows a toast instead of crashing.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }.onFailure {
                Toast.makeText(this, R.string.license_contact_unavailable, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun activateLicenseFromSettings() {
        // Hides the keyboard and clears focus before activation, so the result dialog or toast is
        // not covered.
        hideKeyboard(binding.licenseKeyInput)
        binding.licenseKeyInput.clearFocus()
        // The status text is rebuilt only on success. On failure the previous status stays and
        // only a toast appears.
        if (licenseManager.activateLicense(binding.licenseKeyInput.text.toString())) {
            binding.licenseStatusText.text = getString(
                R.string.license_status_format,
                licenseManager.localizedStatusLabel(this),
                licenseManager.deviceId()
            )
            showLicenseActivatedMessage()
        } else {
            Toast.makeText(this, R.string.license_activation_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Uses the field's window token. Flag 0 hides the keyboard whether it was opened implicitly or
     * explicitly.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showSettingsInfo() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_info_title)
            .setMessage(R.string.settings_info_body)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun showLicenseActivatedMessage() {
        AlertDialog.Builder(this)
            .setTitle(R.string.license_activation_success_title)
            .setMessage(R.string.license_activation_success_body)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun setupStartupSpinner() {
        val labels = listOf(getString(R.string.startup_waiting), getString(R.string.startup_last_state))
        // Same pattern as the language spinner: position i stores values[i]. Unknown stored values
        // fall back to position 0, "waiting".
        val values = listOf("waiting", "last_state")
        binding.startupSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, labels).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }
        binding.startupSpinner.setSelection(values.indexOf(preferences.startupMode).coerceAtLeast(0))
        binding.startupSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner's initial selection callback also lands here. If the stored value
                // was unknown, position 0 is written back, which replaces it with "waiting".
                preferences.startupMode = values[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupVideoProfileSpinner() {
        val labels = listOf(
            getString(R.string.video_profile_compat),
            getString(R.string.video_profile_optimized),
            getString(R.string.video_profile_lite)
        )
        // These strings are what preferences.videoProfileMode stores. Reordering them requires
        // reordering the labels above in step, otherwise a label would save another profile's
        // value.
        val values = listOf(
            "compat_720p",
            "optimized_720p",
            "lite_800x480"
        )
        binding.videoProfileSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, labels).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }
        binding.videoProfileSpinner.setSelection(values.indexOf(preferences.videoProfileMode).coerceAtLeast(0))
        binding.videoProfileSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                preferences.videoProfileMode = values[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupMicInputSpinner() {
        val labels = listOf(
            getString(R.string.microphone_source_auto),
            getString(R.string.microphone_source_voice_communication),
            getString(R.string.microphone_source_voice_recognition),
            getString(R.string.microphone_source_raw_mic)
        )
        // Four entries, matched to the four labels above by position. An unrecognised stored mode
        // falls back to "auto" at position 0.
        val values = listOf(
            "auto",
            "voice_communication",
            "voice_recognition",
            "raw_mic"
        )
        binding.micInputSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, labels).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }
        binding.micInputSpinner.setSelection(values.indexOf(preferences.micInputMode).coerceAtLeast(0))
        binding.micInputSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                preferences.micInputMode = values[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupVideoInsetSpinner() {
        val labels = listOf(
            getString(R.string.video_inset_none),
            getString(R.string.video_inset_small),
            getString(R.string.video_inset_medium)
        )
        // Position 0, "none", is also the fallback when the stored inset mode is not one of these
        // three.
        val values = listOf(
            "none",
            "small",
            "medium"
        )
        binding.videoInsetSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, labels).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }
        binding.videoInsetSpinner.setSelection(values.indexOf(preferences.videoInsetMode).coerceAtLeast(0))
        binding.videoInsetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                preferences.videoInsetMode = values[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupNightModeSpinner() {
        val labels = listOf(
            getString(R.string.night_mode_auto_time),
            getString(R.string.night_mode_day),
            getString(R.string.night_mode_night)
        )
        // Position 0, "auto_time", is the fallback when preferences.nightMode holds an unlisted
        // value.
        val values = listOf(
            "auto_time",
            "day",
            "night"
        )
        binding.nightModeSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, labels).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }
        binding.nightModeSpinner.setSelection(values.indexOf(preferences.nightMode).coerceAtLeast(0))
        binding.nightModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                preferences.nightMode = values[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupUsbRecoverySpinner() {
        val labels = listOf(
            getString(R.string.usb_recovery_fast),
            getString(R.string.usb_recovery_balanced),
            getString(R.string.usb_recovery_patient)
        )
        // Position 0, "fast", is the fallback when the stored recovery mode is unknown. Keep the
        // label and value lists the same length, or values[position] can go out of bounds.
        val values = listOf(
            "fast",
            "balanced",
            "patient"
        )
        binding.usbRecoverySpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, labels).apply {
            setDropDownViewResource(R.layout.spinner_dropdown_item)
        }
        binding.usbRecoverySpinner.setSelection(values.indexOf(preferences.usbRecoveryMode).coerceAtLeast(0))
        binding.usbRecoverySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                preferences.usbRecoveryMode = values[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * SECTION_LICENSE equals the last index of the five category buttons. Adding a section means
     * raising this bound, or showSection will clamp the new index away.
     */
    companion object {
        private const val KEY_SELECTED_SECTION = "selected_settings_section"
        private const val SECTION_GENERAL = 0
        private const val SECTION_LICENSE = 4
    }
}
