package com.zalnoza.autohu.headunit.session

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult.HandshakeStatus
import javax.net.ssl.SSLEngineResult.Status
import javax.net.ssl.SSLException

/**
 * The head unit's TLS end of the link around one client-mode SSLEngine. TLS bytes arrive in pieces
 * (handshake messages, frame payloads), so bytes that do not yet form a whole record are kept for
 * the next call. wrap and unwrap may run on different threads, as SSLEngine allows.
 */
class AapTls(private val engine: SSLEngine) {
    /**
     * Unconsumed TLS bytes, kept ready for reading with the position at the next unread byte.
     */
    private var inbound: ByteBuffer = ByteBuffer.allocate(0)

    val protocol: String get() = engine.session.protocol
    val cipherSuite: String get() = engine.session.cipherSuite

    /**
     * Runs the handshake. Consecutive wraps form one flight, handed to [send] once the engine waits
     * for the phone; [receive] returns the phone's next TLS bytes and throws when none come.
     */
    fun handshake(send: (ByteArray) -> Unit, receive: () -> ByteArray) {
        engine.beginHandshake()
        val flight = ByteArrayOutputStream()
        while (true) {
            val status = engine.handshakeStatus
            // A flight goes out only once the engine stops wanting to wrap, so several records
            // travel as one message.
            if (status != HandshakeStatus.NEED_WRAP && flight.size() > 0) {
                send(flight.toByteArray())
                flight.reset()
            }
            // Any other status (finished or not handshaking) ends the handshake.
            when (status) {
                // Handshake wraps take no application data, hence the empty source.
                HandshakeStatus.NEED_WRAP -> flight.write(wrapOnce(ByteBuffer.allocate(0)))
                HandshakeStatus.NEED_UNWRAP, HandshakeStatus.NEED_UNWRAP_AGAIN ->
                    if (unwrapOnce(ByteArrayOutputStream()) == Status.BUFFER_UNDERFLOW) append(receive())
                // Delegated tasks run on this thread, one after another, until none remain.
                HandshakeStatus.NEED_TASK -> while (true) engine.delegatedTask?.run() ?: break
                else -> return
            }
        }
    }

    fun wrap(plain: ByteArray): ByteArray {
        val source = ByteBuffer.wrap(plain)
        val out = ByteArrayOutputStream()
        // do-while calls wrap at least once, even for an empty array.
        do out.write(wrapOnce(source)) while (source.hasRemaining())
        return out.toByteArray()
    }

    /**
     * Returns the plaintext of every whole record received so far; a partial record waits for
     * more bytes.
     */
    fun unwrap(cipher: ByteArray): ByteArray {
        append(cipher)
        val plain = ByteArrayOutputStream()
        // Stops at underflow, keeping the partial record in inbound, or once all bytes are used.
        while (inbound.hasRemaining() && unwrapOnce(plain) == Status.OK) Unit
        return plain.toByteArray()
    }

    private fun wrapOnce(source: ByteBuffer): ByteArray {
        // Sized to the session's packet buffer size, enough for one record.
        val net = ByteBuffer.allocate(engine.session.packetBufferSize)
        val result = engine.wrap(source, net)
        // Any result but OK, CLOSED and BUFFER_OVERFLOW included, aborts with an SSLException.
        if (result.status != Status.OK) throw SSLException("TLS wrap ended with ${result.status}")
        return net.array().copyOf(net.position())
    }

    private fun unwrapOnce(plain: ByteArrayOutputStream): Status {
        val app = ByteBuffer.allocate(engine.session.applicationBufferSize)
        val result = engine.unwrap(inbound, app)
        // Underflow is returned, not thrown, so callers can wait for more bytes.
        if (result.status == Status.CLOSED || result.status == Status.BUFFER_OVERFLOW) {
            throw SSLException("TLS unwrap ended with ${result.status}")
        }
        plain.write(app.array(), 0, app.position())
        return result.status
    }

    private fun append(bytes: ByteArray) {
        val joined = ByteBuffer.allocate(inbound.remaining() + bytes.size)
        // The unread remainder comes first, then the new bytes; flip readies the buffer for
        // reading.
        joined.put(inbound).put(bytes).flip()
        inbound = joined
    }
}
