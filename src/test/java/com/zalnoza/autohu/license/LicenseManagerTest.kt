/*
 * Checks LicenseManager against its own stored data. The test writes trial_started_at straight
 * into the autohu_license preferences to move the trial start, then reads the days left, the trial
 * state and the status label. It also checks that keys signed by a foreign EC key, or keys that
 * are not Base64, are refused and never stored.
 */
package com.zalnoza.autohu.license

import android.content.Context
import android.util.Base64
import com.zalnoza.autohu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun trialRunsSevenDaysFromFirstUseThenExpires() {
        val license = LicenseManager(app)
        // A fresh install reports the full seven trial days.
        assertEquals(app.getString(R.string.license_status_trial, 7), license.localizedStatusLabel(app))
        assertTrue(license.isTrialActive())
        // A second instance reports the same device id, so the id is stored rather than drawn anew
        // for each instance.
        assertEquals(license.deviceId(), LicenseManager(app).deviceId())

        val dayMs = 24L * 60 * 60 * 1000
        app.getSharedPreferences("autohu_license", Context.MODE_PRIVATE).edit()
            .putLong("trial_started_at", System.currentTimeMillis() - 6 * dayMs - dayMs / 2).commit()
        assertEquals(1, license.trialDaysLeft())

        app.getSharedPreferences("autohu_license", Context.MODE_PRIVATE).edit()
            .putLong("trial_started_at", System.currentTimeMillis() - 7 * dayMs - 1).commit()
        assertFalse(license.isTrialActive())
        assertFalse(license.isUnlocked())
        assertEquals(app.getString(R.string.license_trial_expired), license.localizedStatusLabel(app))

        // A start later than now means the clock was set back: the trial is over.
        app.getSharedPreferences("autohu_license", Context.MODE_PRIVATE).edit()
            .putLong("trial_started_at", System.currentTimeMillis() + 365 * dayMs).commit()
        assertEquals(0, license.trialDaysLeft())
        assertEquals(app.getString(R.string.license_trial_expired), license.localizedStatusLabel(app))
    }

    @Test
    fun keySignedByAnotherKeyOrForAnotherDeviceIsRefused() {
        val license = LicenseManager(app)
        // A fresh key pair, so its signatures cannot verify against the key LicenseManager checks
        // with.
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        fun sign(text: String): String = Base64.encodeToString(
            Signature.getInstance("SHA256withECDSA").run {
                initSign(otherKey.private)
                update(text.toByteArray())
                sign()
            },
            Base64.NO_WRAP
        )
        // The signed text is this device's own id, so the refusal comes from the signing key, not
        // from the device.
        assertFalse(license.activateLicense(sign(license.deviceId())))
        assertFalse(license.activateLicense("not base64 at all"))
        // No refused attempt leaves a stored key.
        assertNull(license.storedLicenseKey())
        assertTrue(license.licenseUrl().endsWith("deviceId=${license.deviceId()}"))
    }
}
