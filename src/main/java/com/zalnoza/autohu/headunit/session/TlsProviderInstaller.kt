/*
 * Tries once per process to put the Conscrypt provider first among the security providers, loading
 * it reflectively. Callers get its name, or null to use the platform provider.
 */
package com.zalnoza.autohu.headunit.session

import com.zalnoza.autohu.logging.AutoHuLogger
import java.security.Provider
import java.security.Security

object TlsProviderInstaller {
    @Volatile
    private var initialized = false

    @Volatile
    private var providerName: String? = null

    @Synchronized
    fun preferredProviderName(): String? {
        if (initialized) return providerName
        // Set before the attempt, so a failed attempt is cached too. Later calls return null
        // without retrying. @Synchronized makes concurrent first callers wait for the one attempt.
        initialized = true

        providerName = try {
            val conscryptClass = Class.forName("org.conscrypt.Conscrypt")
            val newProvider = conscryptClass.getMethod("newProvider")
            val provider = newProvider.invoke(null) as Provider
            // Position 1 is the most preferred. The call returns -1 when a provider of that name
            // is already present. In that case getProvider finds it, and the name is still
            // returned.
            val insertedAt = Security.insertProviderAt(provider, 1)
            val installedProvider = Security.getProvider(provider.name)

            if (insertedAt == -1 && installedProvider == null) {
                AutoHuLogger.headUnit("TLS provider not inserted; using platform provider")
                null
            } else {
                AutoHuLogger.headUnit("TLS provider installed: ${provider.name}, position=$insertedAt")
                provider.name
            }
        } catch (throwable: Throwable) {
            AutoHuLogger.headUnit("Conscrypt TLS provider unavailable; using platform provider: ${throwable.message}")
            null
        }

        return providerName
    }
}
