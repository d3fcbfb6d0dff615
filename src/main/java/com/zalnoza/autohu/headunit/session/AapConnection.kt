package com.zalnoza.autohu.headunit.session

import com.zalnoza.autohu.headunit.session.AapFrameIo.Companion.FLAG_CONTROL
import com.zalnoza.autohu.headunit.session.AapFrameIo.Companion.FLAG_ENCRYPTED
import com.zalnoza.autohu.headunit.session.AapFrameIo.Companion.FLAG_FIRST
import com.zalnoza.autohu.headunit.session.AapFrameIo.Companion.FLAG_LAST
import com.zalnoza.autohu.headunit.session.AapFrameIo.Companion.MAX_PAYLOAD
import com.zalnoza.autohu.headunit.transport.ProjectionTransport
import com.zalnoza.autohu.logging.AutoHuLogger
import java.io.ByteArrayOutputStream

/**
 * A decrypted message: its channel, the flags of its last frame, the 2-byte id and the body.
 */
class AapMessage(val channel: Int, val flags: Int, val id: Int, val body: ByteArray) {
    /**
     * send sets CONTROL on every frame of a control message, so the last frame's flags are enough.
     */
    val isControl: Boolean get() = flags and FLAG_CONTROL != 0
}

/**
 * Android Auto messages (big-endian u16 id, then the body) over frames. Until [tls] is set they
 * travel in clear; after that every frame payload is TLS data. Long messages are split into frames
 * and joined again per channel on receipt.
 */
class AapConnection(val transport: ProjectionTransport) {
    private val frames = AapFrameIo(transport)
    private val writeLock = Any()
    /**
     * Reassembly buffers keyed by channel, so frames of different channels may interleave. receive
     * takes no lock, unlike send, so it must run on one thread at a time.
     */
    private val partial = HashMap<Int, ByteArrayOutputStream>()

    @Volatile
    var tls: AapTls? = null

    /**
     * Safe from any thread: wrapping and writing run under one lock so TLS records reach the bus
     * in the order they were made. Returns the bytes written, or the transport's negative result.
     */
    fun send(channel: Int, messageId: Int, body: ByteArray, control: Boolean = false): Int = synchronized(writeLock) {
        // Read once so every piece of one message uses the same TLS state, even if tls is set
        // meanwhile.
        val tls = tls
        // Example: id 0x8001 with a 3-byte body gives 0x80 0x01 followed by the body, 5 bytes in
        // all.
        val message = byteArrayOf((messageId ushr 8).toByte(), messageId.toByte()) + body
        // Encrypted pieces leave room for the TLS record overhead inside the frame payload limit.
        val pieceSize = if (tls == null) MAX_PAYLOAD else MAX_PAYLOAD - TLS_OVERHEAD
        val baseFlags = (if (control) FLAG_CONTROL else 0) or (if (tls == null) 0 else FLAG_ENCRYPTED)
        var written = 0
        var offset = 0
        do {
            val end = minOf(offset + pieceSize, message.size)
            // Example in clear: a 0x5000-byte message goes as 0x4000 bytes with FIRST, then 0x1000
            // bytes with LAST; a short message gets both flags on one frame.
            val flags = baseFlags or (if (offset == 0) FLAG_FIRST else 0) or (if (end == message.size) FLAG_LAST else 0)
            val piece = message.copyOfRange(offset, end)
            // message.size is the clear total; the frame codec writes it only on a FIRST frame
            // that is not also LAST.
            val result = frames.write(channel, flags, tls?.wrap(piece) ?: piece, message.size)
            // A failed piece ends the message here; pieces already written stay sent.
            if (result < 0) return result
            written += result
            offset = end
        } while (offset < message.size)
        // Sums whole frames as the transport reported them, headers included.
        written
    }

    /**
     * Returns the next whole message, or null when a read brought none; throws IOException once
     * the transport has ended.
     */
    fun receive(timeoutMs: Int): AapMessage? {
        val frame = frames.read(timeoutMs) ?: return null
        val tls = tls
        // A frame flagged ENCRYPTED before tls is set is passed on as it is.
        val payload = if (frame.flags and FLAG_ENCRYPTED != 0 && tls != null) tls.unwrap(frame.payload) else frame.payload
        // A frame with both FIRST and LAST skips the per-channel buffer.
        val bytes = if (frame.flags and FLAG_FIRST != 0 && frame.flags and FLAG_LAST != 0) {
            payload
        } else {
            val buffer = partial.getOrPut(frame.channel) { ByteArrayOutputStream() }
            // A new FIRST discards any unfinished message left on this channel.
            if (frame.flags and FLAG_FIRST != 0) buffer.reset()
            buffer.write(payload)
            // Middle frames give no message; nothing is handed on until LAST arrives.
            if (frame.flags and FLAG_LAST == 0) return null
            // getOrPut above made the buffer if it was missing, so this remove always finds one.
            partial.remove(frame.channel)!!.toByteArray()
        }
        // Too short to hold an id: nothing to hand on.
        if (bytes.size < 2) return null
        val id = ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)
        return AapMessage(frame.channel, frame.flags, id, bytes.copyOfRange(2, bytes.size))
    }

    /**
     * Waits for one message; anything else arriving meanwhile is logged and dropped.
     */
    fun await(channel: Int, messageId: Int, timeoutMs: Int): AapMessage? {
        // nanoTime is monotonic, so wall-clock changes neither shorten nor stretch the wait.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (System.nanoTime() < deadline) {
            // Each poll can block up to POLL_MS, so the wait may overrun the deadline by about
            // that much. An IOException from receive ends the wait.
            val message = receive(POLL_MS) ?: continue
            if (message.channel == channel && message.id == messageId) return message
            // Dropped messages are gone; a later receive will not see them.
            AutoHuLogger.headUnit("AAP dropped channel=${message.channel} id=${message.id} while waiting for id=$messageId")
        }
        return null
    }

    private companion object {
        const val TLS_OVERHEAD = 0x100
        const val POLL_MS = 100
    }
}
