/*
 * Takes a fresh AapConnection from clear frames to an authenticated TLS session. It sends the
 * version request up to three times and lets AapVersionExchangeEvaluator judge the attempts. It
 * then drives AapTls over SSL_HANDSHAKE messages on the control channel and sends AUTH_COMPLETE.
 * connection.tls is set only after AUTH_COMPLETE is written, so the version, handshake and auth
 * messages all go out unencrypted. Any throwable becomes a Failed result carrying its message
 * instead of propagating.
 */
package com.zalnoza.autohu.headunit.session

import android.annotation.SuppressLint
import android.content.Context
import com.zalnoza.autohu.headunit.session.AapChannels.CONTROL
import com.zalnoza.autohu.logging.AutoHuLogger
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager

/**
 * The opening of every Android Auto link on an open accessory transport: version exchange, TLS
 * handshake as client inside SSL_HANDSHAKE messages, AUTH_COMPLETE, all in clear frames. On
 * Completed the connection's TLS is set, so everything sent or received after it is encrypted.
 */
class AapHandshake(private val context: Context) {

    fun perform(connection: AapConnection): SessionHandshakeResult {
        return try {
            val attempts = mutableListOf<AapVersionAttempt>()
            var response: AapMessage? = null
            // Stops at the first response or after VERSION_TRIES attempts of up to one second
            // each, so a silent phone costs about three seconds. Each attempt records the bytes
            // written against the expected 10 bytes (4 header + 2 id + 4 body), which lets the
            // evaluator tell a failed write from a missing reply.
            while (response == null && attempts.size < VERSION_TRIES) {
                val written = connection.send(CONTROL, AapMessageIds.VERSION_REQUEST, VERSION_BODY)
                response = connection.await(CONTROL, AapMessageIds.VERSION_RESPONSE, VERSION_TIMEOUT_MS)
                attempts += AapVersionAttempt(written, VERSION_FRAME_BYTES, response != null)
            }
            // The evaluator's verdict, not merely whether a response arrived, decides whether to
            // go on. A failure returns early with the outcome code's name as the detail.
            val outcome = AapVersionExchangeEvaluator.evaluate(attempts)
            if (outcome is AapVersionExchangeOutcome.Failed) {
                AutoHuLogger.headUnit("AAP version exchange failed code=${outcome.code} attempts=$attempts")
                return SessionHandshakeResult.Failed(
                    "AAP version exchange failed after ${attempts.size} attempt(s).",
                    outcome.code.name
                )
            }
            // If the evaluator passed without a response, the !! throws NullPointerException, and
            // the catch turns that into Failed.
            val body = response!!.body
            // Reads major, minor and status as big-endian u16 at offsets 0, 2 and 4. A short body
            // gives -1 for the missing fields; for example, the body [0,1,0,7] yields "1.7
            // status=-1".
            val phoneVersion = "${u16(body, 0)}.${u16(body, 2)} status=${u16(body, 4)}"

            val tls = AapTls(newEngine())
            // Handshake flights are sent while connection.tls is still null, so they travel as
            // clear frames. If no reply arrives within five seconds, receive throws SSLException,
            // which fails the handshake.
            tls.handshake(
                send = { bytes -> connection.send(CONTROL, AapMessageIds.SSL_HANDSHAKE, bytes) },
                receive = {
                    connection.await(CONTROL, AapMessageIds.SSL_HANDSHAKE, TLS_TIMEOUT_MS)?.body
                        ?: throw SSLException("No TLS handshake data from the phone")
                }
            )
            // AUTH_COMPLETE carries field 1 = 0. It must be sent before tls is assigned; swapping
            // these two lines would wrap it in TLS.
            connection.send(CONTROL, AapMessageIds.AUTH_COMPLETE, ProtoWriter().varint(1, 0).toByteArray())
            connection.tls = tls
            val message = "AAP versions head unit=1.1 phone=$phoneVersion; " +
                "TLS ${tls.protocol} ${tls.cipherSuite}; auth complete."
            AutoHuLogger.headUnit("AAP handshake complete: $message")
            SessionHandshakeResult.Completed(message)
        } catch (error: Throwable) {
            // Errors too: a TLS provider can fail in its static setup.
            AutoHuLogger.headUnit("AAP handshake failed", error)
            // Falls back to the exception's class name when the exception has no message.
            SessionHandshakeResult.Failed(error.message ?: error.javaClass.simpleName)
        }
    }

    private fun newEngine(): SSLEngine {
        // Uses the provider named by TlsProviderInstaller when there is one, and otherwise the
        // platform default for TLSv1.2.
        val provider = TlsProviderInstaller.preferredProviderName()
        val sslContext = if (provider != null) {
            SSLContext.getInstance(TLS_PROTOCOL, provider)
        } else {
            SSLContext.getInstance(TLS_PROTOCOL)
        }
        // Passing null as the SecureRandom lets the context choose its default source.
        sslContext.init(arrayOf(HeadUnitKeyManager.load(context)), arrayOf(AnyServerTrustManager), null)
        // Client mode: the head unit starts the TLS handshake and the phone answers as the server.
        return sslContext.createSSLEngine().apply { useClientMode = true }
    }

    /**
     * Returns -1 instead of throwing when fewer than two bytes remain at the offset.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int =
        if (bytes.size < offset + 2) -1 else ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    /**
     * The head unit does not verify the phone's certificate.
     */
    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    private object AnyServerTrustManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private companion object {
        const val TLS_PROTOCOL = "TLSv1.2"
        const val VERSION_TRIES = 3
        const val VERSION_TIMEOUT_MS = 1000
        /**
         * Bounds each wait for a single reply flight, not the handshake as a whole.
         */
        const val TLS_TIMEOUT_MS = 5000

        /** Major 1, minor 1, as two big-endian u16. */
        val VERSION_BODY = byteArrayOf(0, 1, 0, 1)

        /** Frame header, message id and body of the version request. */
        const val VERSION_FRAME_BYTES = AapFrameIo.HEADER_SIZE + 2 + 4
    }
}
