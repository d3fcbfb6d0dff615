/*
 * Exposes a private SharedPreferences file as typed properties. Each getter substitutes a default
 * for a missing key, and each setter saves asynchronously with apply. Setters store any string
 * unchecked; only the video profile is normalized on read, to one of three values. The companion
 * holds the keys, the allowed values, that normalization and localizedContext, which applies the
 * saved language to a Context. migrateUsbProfilesFor0139Once rewrites the stored profile a single
 * time, guarded by a flag.
 */
package com.zalnoza.autohu.preferences

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

class AppPreferences(context: Context) {

    /**
     * Within a process, getSharedPreferences returns one shared object per name, so a value
     * applied through one instance is read at once by any other.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The elvis fallback only satisfies getString's nullable return, since the default is already
     * given.
     */
    var language: String
        get() = prefs.getString(KEY_LANGUAGE, LANGUAGE_AUTO) ?: LANGUAGE_AUTO
        set(value) {
            prefs.edit().putString(KEY_LANGUAGE, value).apply()
        }

    var startupMode: String
        get() = prefs.getString(KEY_STARTUP_MODE, STARTUP_WAITING) ?: STARTUP_WAITING
        set(value) {
            prefs.edit().putString(KEY_STARTUP_MODE, value).apply()
        }

    var detailedUsbLogs: Boolean
        get() = prefs.getBoolean(KEY_DETAILED_USB_LOGS, false)
        set(value) {
            prefs.edit().putBoolean(KEY_DETAILED_USB_LOGS, value).apply()
        }

    var preferPhoneBluetoothAudio: Boolean
        get() = prefs.getBoolean(KEY_PREFER_PHONE_BLUETOOTH_AUDIO, false)
        set(value) {
            prefs.edit().putBoolean(KEY_PREFER_PHONE_BLUETOOTH_AUDIO, value).apply()
        }

    /**
     * The getter never returns a value outside the three known profiles. The setter stores raw
     * input, so writing "auto" reads back as the lite profile.
     */
    var videoProfileMode: String
        get() = normalizeVideoProfileMode(prefs.getString(KEY_VIDEO_PROFILE_MODE, null))
        set(value) {
            prefs.edit().putString(KEY_VIDEO_PROFILE_MODE, value).apply()
        }

    var usbRecoveryMode: String
        get() = prefs.getString(KEY_USB_RECOVERY_MODE, USB_RECOVERY_BALANCED) ?: USB_RECOVERY_BALANCED
        set(value) {
            prefs.edit().putString(KEY_USB_RECOVERY_MODE, value).apply()
        }

    var micInputMode: String
        get() = prefs.getString(KEY_MIC_INPUT_MODE, MIC_INPUT_AUTO) ?: MIC_INPUT_AUTO
        set(value) {
            prefs.edit().putString(KEY_MIC_INPUT_MODE, value).apply()
        }

    var videoInsetMode: String
        get() = prefs.getString(KEY_VIDEO_INSET_MODE, VIDEO_INSET_NONE) ?: VIDEO_INSET_NONE
        set(value) {
            prefs.edit().putString(KEY_VIDEO_INSET_MODE, value).apply()
        }

    var nightMode: String
        get() = prefs.getString(KEY_NIGHT_MODE, NIGHT_MODE_AUTO_TIME) ?: NIGHT_MODE_AUTO_TIME
        set(value) {
            prefs.edit().putString(KEY_NIGHT_MODE, value).apply()
        }

    /**
     * The flag is saved in the same edit as the normalized value, and even an unchanged value is
     * written, so a missing key becomes an explicit lite. Returns null when already migrated, the
     * profile name when unchanged, or "before->after" otherwise, e.g. "auto->lite_800x480", or
     * "null->lite_800x480" when nothing was stored.
     */
    fun migrateUsbProfilesFor0139Once(): String? {
        if (prefs.getBoolean(KEY_USB_PROFILES_0139_MIGRATED, false)) return null
        val before = prefs.getString(KEY_VIDEO_PROFILE_MODE, null)
        val after = normalizeVideoProfileMode(before)
        prefs.edit()
            .putString(KEY_VIDEO_PROFILE_MODE, after)
            .putBoolean(KEY_USB_PROFILES_0139_MIGRATED, true)
            .apply()
        return if (before == after) after else "$before->$after"
    }

    companion object {
        private const val PREFS_NAME = "autohu_preferences"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_STARTUP_MODE = "startup_mode"
        private const val KEY_DETAILED_USB_LOGS = "detailed_usb_logs"
        private const val KEY_PREFER_PHONE_BLUETOOTH_AUDIO = "prefer_phone_bluetooth_audio_v2"
        private const val KEY_VIDEO_PROFILE_MODE = "video_profile_mode"
        private const val KEY_USB_PROFILES_0139_MIGRATED = "usb_profiles_0139_migrated_v1"
        private const val KEY_USB_RECOVERY_MODE = "usb_recovery_mode"
        private const val KEY_MIC_INPUT_MODE = "mic_input_mode"
        private const val KEY_VIDEO_INSET_MODE = "video_inset_mode"
        private const val KEY_NIGHT_MODE = "night_mode"

        const val LANGUAGE_AUTO = "auto"
        const val LANGUAGE_EN = "en"
        const val LANGUAGE_ES = "es"

        const val STARTUP_WAITING = "waiting"
        const val STARTUP_LAST_STATE = "last_state"
        const val VIDEO_PROFILE_AUTO = "auto"
        const val VIDEO_PROFILE_COMPAT_720P = "compat_720p"
        const val VIDEO_PROFILE_LITE_800X480 = "lite_800x480"
        const val VIDEO_PROFILE_OPTIMIZED_720P = "optimized_720p"

        const val USB_RECOVERY_FAST = "fast"
        const val USB_RECOVERY_BALANCED = "balanced"
        const val USB_RECOVERY_PATIENT = "patient"

        const val MIC_INPUT_AUTO = "auto"
        const val MIC_INPUT_VOICE_COMMUNICATION = "voice_communication"
        const val MIC_INPUT_RAW_MIC = "raw_mic"
        const val MIC_INPUT_VOICE_RECOGNITION = "voice_recognition"
        const val VIDEO_INSET_NONE = "none"
        const val VIDEO_INSET_SMALL = "small"
        const val VIDEO_INSET_MEDIUM = "medium"

        const val NIGHT_MODE_AUTO_TIME = "auto_time"
        const val NIGHT_MODE_DAY = "day"
        const val NIGHT_MODE_NIGHT = "night"

        // Unknown, missing and "auto" values fall back to the lite profile.
        internal fun normalizeVideoProfileMode(stored: String?): String =
            when (stored) {
                VIDEO_PROFILE_OPTIMIZED_720P,
                VIDEO_PROFILE_COMPAT_720P,
                VIDEO_PROFILE_LITE_800X480,
                -> stored
                else -> VIDEO_PROFILE_LITE_800X480
            }

        /**
         * "auto" returns the given context untouched. Otherwise the JVM default locale is also
         * changed. On API 24 and later, a new configuration context is returned and the original
         * stays as it was. Older versions update the given context's resources in place and return
         * that same context.
         */
        fun localizedContext(context: Context): Context {
            val lang = AppPreferences(context).language
            if (lang == LANGUAGE_AUTO) return context

            val locale = Locale.forLanguageTag(lang)
            Locale.setDefault(locale)

            val config = Configuration(context.resources.configuration)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale)
                context.createConfigurationContext(config)
            } else {
                @Suppress("DEPRECATION")
                config.locale = locale
                @Suppress("DEPRECATION")
                context.resources.updateConfiguration(config, context.resources.displayMetrics)
                context
            }
        }
    }
}
