// The stand-in phone's TLS server (TLS 1.2 over SSLEngine) for the Android Auto handshake.
package com.zalnoza.autohu.standin

import android.content.Context
import com.zalnoza.autohu.R
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * The phone is the TLS server. It uses res/raw's certificate and key, asks for the head unit's
 * certificate without requiring it, and accepts any certificate. Not thread-safe: the caller
 * serializes all calls.
 */
class PhoneTlsServer(context: Context) {
    private val engine: SSLEngine = serverContext(context).createSSLEngine().apply {
        useClientMode = false
        wantClientAuth = true
        enabledProtocols = arrayOf("TLSv1.2")
        beginHandshake()
    }

    /** Ciphertext from the head unit not yet unwrapped (a record may span several inputs). */
    private var incoming: ByteBuffer = ByteBuffer.allocate(engine.session.packetBufferSize)

    val handshakeDone: Boolean
        get() = engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING

    /** Feeds the head unit's handshake bytes and returns the server's answer (may be empty). */
    fun handshake(clientBytes: ByteArray): ByteArray {
        append(clientBytes)
        val answer = ByteArrayOutputStream()
        while (true) {
            when (engine.handshakeStatus) {
                SSLEngineResult.HandshakeStatus.NEED_TASK ->
                    generateSequence { engine.delegatedTask }.forEach { it.run() }
                SSLEngineResult.HandshakeStatus.NEED_WRAP -> answer.write(wrap(ByteArray(0)))
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP,
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN ->
                    if (unwrapOnce(ByteArrayOutputStream()) == SSLEngineResult.Status.BUFFER_UNDERFLOW) break
                else -> break
            }
        }
        return answer.toByteArray()
    }

    /** Returns the records that carry [plain]. */
    fun encrypt(plain: ByteArray): ByteArray = wrap(plain)

    /** Feeds ciphertext and returns the plaintext of every record completed so far. */
    fun decrypt(cipher: ByteArray): ByteArray {
        append(cipher)
        val plain = ByteArrayOutputStream()
        while (unwrapOnce(plain) == SSLEngineResult.Status.OK) Unit
        return plain.toByteArray()
    }

    private fun wrap(plain: ByteArray): ByteArray {
        val source = ByteBuffer.wrap(plain)
        val out = ByteArrayOutputStream()
        do {
            val target = ByteBuffer.allocate(engine.session.packetBufferSize)
            val result = engine.wrap(source, target)
            check(result.status == SSLEngineResult.Status.OK) { "TLS wrap: ${result.status}" }
            out.write(target.array(), 0, target.position())
        } while (source.hasRemaining())
        return out.toByteArray()
    }

    private fun unwrapOnce(plainOut: ByteArrayOutputStream): SSLEngineResult.Status {
        incoming.flip()
        val target = ByteBuffer.allocate(engine.session.applicationBufferSize)
        val result = try {
            engine.unwrap(incoming, target)
        } finally {
            incoming.compact()
        }
        check(result.status != SSLEngineResult.Status.CLOSED) { "TLS closed by the head unit" }
        plainOut.write(target.array(), 0, target.position())
        // OK with nothing consumed and nothing produced means no complete record is left.
        if (result.status == SSLEngineResult.Status.OK && result.bytesConsumed() == 0 && target.position() == 0) {
            return SSLEngineResult.Status.BUFFER_UNDERFLOW
        }
        return result.status
    }

    private fun append(bytes: ByteArray) {
        if (incoming.remaining() < bytes.size) {
            val bigger = ByteBuffer.allocate(incoming.position() + bytes.size + engine.session.packetBufferSize)
            incoming.flip()
            bigger.put(incoming)
            incoming = bigger
        }
        incoming.put(bytes)
    }

    private companion object {
        /** The default provider: Robolectric installs Conscrypt first, as Android has it. */
        fun serverContext(context: Context): SSLContext {
            val certificate = context.resources.openRawResource(R.raw.aap_reference_cert).use {
                CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
            }
            val keyPem = context.resources.openRawResource(R.raw.aap_reference_privkey).use {
                it.readBytes().toString(Charsets.US_ASCII)
            }
            val keyDer = Base64.getMimeDecoder().decode(
                keyPem.lines().filterNot { it.startsWith("-----") }.joinToString(""),
            )
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyDer))
            return SSLContext.getInstance("TLSv1.2").apply {
                init(arrayOf(PhoneIdentity(certificate, key)), arrayOf(AcceptAnyCertificate), SecureRandom())
            }
        }
    }

    /** The phone's one server certificate and key, whatever key type or issuer is asked for. */
    private class PhoneIdentity(
        private val certificate: X509Certificate,
        private val key: PrivateKey,
    ) : X509ExtendedKeyManager() {
        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
        override fun getCertificateChain(alias: String?) = arrayOf(certificate)
        override fun getPrivateKey(alias: String?) = key

        private companion object {
            const val ALIAS = "phone"
        }
    }

    /** The head unit's certificate is taken as it comes. */
    private object AcceptAnyCertificate : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = Unit
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
