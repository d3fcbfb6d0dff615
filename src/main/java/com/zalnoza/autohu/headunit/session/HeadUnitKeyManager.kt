/*
 * Supplies a fixed TLS client identity to the SSLContext built in AapHandshake. load reads a
 * certificate and an RSA private key from two raw resources. The key manager then answers every
 * client alias query with one alias and returns that single certificate and key, whatever alias is
 * passed in. Server-side queries return null, so the manager serves only the client role. load
 * parses its resources and can throw on malformed data; AapHandshake builds the engine inside its
 * try block.
 */
package com.zalnoza.autohu.headunit.session

import android.content.Context
import android.util.Base64
import com.zalnoza.autohu.R
import java.net.Socket
import java.security.KeyFactory
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

/**
 * The head unit's TLS client identity: one certificate and its key, offered whatever the phone asks
 * for. The engine variant of alias choice must answer too, because SSLEngine asks through it.
 */
class HeadUnitKeyManager(
    private val certificate: X509Certificate,
    private val key: PrivateKey
) : X509ExtendedKeyManager() {
    /**
     * Ignores the key types and issuers asked for; the same alias is offered even if the phone
     * requests a type that the RSA key does not match.
     */
    override fun chooseEngineClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, engine: SSLEngine?): String = ALIAS

    override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String = ALIAS

    override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String> = arrayOf(ALIAS)

    override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null

    override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?): String? = null

    /**
     * The chain holds only this one certificate, with no intermediates.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate> = arrayOf(certificate)

    override fun getPrivateKey(alias: String?): PrivateKey = key

    companion object {
        private const val ALIAS = "autohu-head-unit"

        /**
         * Reads res/raw's PEM certificate (X.509) and PEM PKCS#8 RSA key.
         */
        fun load(context: Context): HeadUnitKeyManager {
            val resources = context.resources
            val certificate = resources.openRawResource(R.raw.aap_reference_cert).use {
                CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
            }
            val pem = resources.openRawResource(R.raw.aap_reference_privkey).bufferedReader().use { it.readText() }
            // Drops every line that begins with dashes (the PEM armour) and joins the rest. This
            // assumes an unencrypted key body with no other header lines.
            val der = Base64.decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)
            // PKCS8EncodedKeySpec expects DER-encoded PrivateKeyInfo, so a PKCS#1 key body would
            // fail here with InvalidKeySpecException.
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
            return HeadUnitKeyManager(certificate, key)
        }
    }
}
