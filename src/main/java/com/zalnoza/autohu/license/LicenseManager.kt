package com.zalnoza.autohu.license

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import com.zalnoza.autohu.R
import com.zalnoza.autohu.logging.AutoHuLogger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/**
 * Trial and licence state. A licence key is a SHA256withECDSA signature of the device id, made
 * with a private key kept outside the app; only the public key lives here, so keys are checked
 * but never made on the device. The trial runs TRIAL_DAYS from the first time the app asks.
 */
class LicenseManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stable for the install: the system's ANDROID_ID, or a random id stored once when the system
     * gives none.
     */
    fun deviceId(): String {
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        // A null or blank ANDROID_ID falls back to the stored or generated id.
        if (!androidId.isNullOrBlank()) return androidId
        prefs.getString(KEY_GENERATED_DEVICE_ID, null)?.let { return it }
        // 16 hex characters: the first half of a dash-free random UUID.
        val generated = UUID.randomUUID().toString().replace("-", "").take(16)
        prefs.edit().putString(KEY_GENERATED_DEVICE_ID, generated).apply()
        return generated
    }

    fun storedLicenseKey(): String? = prefs.getString(KEY_LICENSE, null)

    fun isUnlocked(): Boolean = storedLicenseKey()?.let { isValidKey(it) } == true

    fun isTrialActive(): Boolean = trialDaysLeft() > 0

    /**
     * Whole days left, rounded up, so the last hours of the trial still count as one day. A start
     * later than now means the clock was moved back, and the trial counts as over.
     */
    fun trialDaysLeft(): Int {
        val startedAt = trialStartedAt()
        val now = System.currentTimeMillis()
        // The trial counts as over when the clock is moved back.
        if (startedAt > now) return 0
        // The trial lasts 7 × 86,400,000 = 604,800,000 ms. E.g. 1 ms left gives 1 day, and exactly
        // 7 days left gives 7.
        val remaining = startedAt + TRIAL_DAYS * DAY_MS - now
        return if (remaining <= 0) 0 else ((remaining + DAY_MS - 1) / DAY_MS).toInt()
    }

    /**
     * Stores the trimmed key only when it verifies, so a wrong key never replaces a good one.
     */
    fun activateLicense(text: String): Boolean {
        val key = text.trim()
        if (!isValidKey(key)) {
            AutoHuLogger.main("License activation failed deviceId=${deviceId()}")
            return false
        }
        prefs.edit().putString(KEY_LICENSE, key).apply()
        AutoHuLogger.main("License activated deviceId=${deviceId()}")
        return true
    }

    fun localizedStatusLabel(context: Context): String = when {
        isUnlocked() -> context.getString(R.string.license_status_unlocked)
        // Any status query starts the trial clock on its first call, through trialStartedAt.
        isTrialActive() -> context.getString(R.string.license_status_trial, trialDaysLeft())
        else -> context.getString(R.string.license_trial_expired)
    }

    /**
     * The builder URL-encodes the device id as a query parameter.
     */
    fun licenseUrl(): String =
        Uri.parse(LICENSE_CONTACT_URL).buildUpon()
            .appendQueryParameter("deviceId", deviceId())
            .build()
            .toString()

    private fun trialStartedAt(): Long {
        val stored = prefs.getLong(KEY_TRIAL_STARTED_AT, 0L)
        // 0 means no start has been stored yet, and the first call stores now.
        if (stored > 0L) return stored
        val now = System.currentTimeMillis()
        prefs.edit().putLong(KEY_TRIAL_STARTED_AT, now).apply()
        return now
    }

    private fun isValidKey(key: String): Boolean {
        // An empty key is rejected before any crypto work.
        if (key.isEmpty()) return false
        // Malformed Base64 or a badly encoded signature gives false instead of throwing.
        return runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey())
                // The signature covers the UTF-8 bytes of the current deviceId, so a key only
                // verifies while the id stays the same; isUnlocked checks it again on each call.
                update(deviceId().toByteArray(Charsets.UTF_8))
                verify(Base64.decode(key, Base64.DEFAULT))
            }
        }.getOrDefault(false)
    }

    /**
     * The key is parsed again on each verification.
     */
    private fun publicKey(): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT))
        )

    companion object {
        private const val PREFS_NAME = "autohu_license"
        private const val KEY_LICENSE = "license_key"
        private const val KEY_TRIAL_STARTED_AT = "trial_started_at"
        private const val KEY_GENERATED_DEVICE_ID = "generated_device_id"
        private const val TRIAL_DAYS = 7L
        private const val DAY_MS = 24L * 60L * 60L * 1000L
        private const val LICENSE_CONTACT_URL = "https://zalnoza.com/autohu/license"
        private const val PUBLIC_KEY_BASE64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE36yqjKrAGdm5SnzDwHF7Tg0rUBJamoN4ref4kEuX10CUFCt0wRR8THLjJMi1rSQ5aR5rXR5RJ5hu4nZY9m8xPA=="
    }
}
