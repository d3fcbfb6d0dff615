package com.zalnoza.autohu.headunit.session

import com.zalnoza.autohu.headunit.transport.ProjectionTransport
import java.io.IOException

/**
 * One frame as it travels on the bus; the payload is still TLS data when [flags] has ENCRYPTED.
 */
class AapFrame(val channel: Int, val flags: Int, val payload: ByteArray)

/**
 * Frame header codec over a transport: byte 0 channel, byte 1 flags, bytes 2-3 big-endian payload
 * length, plus a 4-byte total message length on a FIRST frame that is not also LAST. Bulk reads may
 * end inside a frame or hold several, so read bytes are kept until a whole frame is there.
 */
class AapFrameIo(private val transport: ProjectionTransport) {
    /**
     * One read fits a maximum-size payload plus header room.
     */
    private val readBuffer = ByteArray(READ_BUFFER_SIZE)
    /**
     * Bytes read but not yet taken as a frame; may end inside a frame.
     */
    private var inbox = ByteArray(0)

    /**
     * Writes one frame and returns what the transport reported: the bytes written, or a negative
     * value on failure.
     */
    fun write(channel: Int, flags: Int, payload: ByteArray, totalLength: Int): Int {
        // The 4-byte total is written only on the opening frame of a split message.
        val withTotal = flags and FLAG_FIRST != 0 && flags and FLAG_LAST == 0
        val header = if (withTotal) HEADER_SIZE + 4 else HEADER_SIZE
        val frame = ByteArray(header + payload.size)
        frame[0] = channel.toByte()
        frame[1] = flags.toByte()
        // Only the low two bytes are kept. Example: 0x4000 is written as 0x40 0x00.
        putInt(frame, 2, payload.size, 2)
        if (withTotal) putInt(frame, HEADER_SIZE, totalLength, 4)
        payload.copyInto(frame, header)
        return transport.write(frame, frame.size, WRITE_TIMEOUT_MS)
    }

    /**
     * Returns a buffered frame, or makes one transport read and returns the frame it completed;
     * null when none is complete yet. Throws IOException once the transport reports its end.
     */
    fun read(timeoutMs: Int): AapFrame? {
        // Frames left over from an earlier read come out before any new read.
        takeFrame()?.let { return it }
        val read = transport.read(readBuffer, readBuffer.size, timeoutMs)
        // Zero bytes means the read timed out; only a negative result is the end.
        if (read < 0) throw IOException("Transport ${transport.label} closed (read=$read)")
        if (read > 0) inbox += readBuffer.copyOf(read)
        return takeFrame()
    }

    private fun takeFrame(): AapFrame? {
        if (inbox.size < HEADER_SIZE) return null
        val flags = inbox[1].toInt() and 0xFF
        // Same header-size rule as write, so split messages' total field is skipped.
        val header = if (flags and FLAG_FIRST != 0 && flags and FLAG_LAST == 0) HEADER_SIZE + 4 else HEADER_SIZE
        // The total-length field is not checked; only this frame's own payload length decides
        // where it ends.
        val end = header + getInt(inbox, 2, 2)
        if (inbox.size < end) return null
        val frame = AapFrame(inbox[0].toInt() and 0xFF, flags, inbox.copyOfRange(header, end))
        inbox = inbox.copyOfRange(end, inbox.size)
        return frame
    }

    private fun putInt(target: ByteArray, offset: Int, value: Int, size: Int) {
        for (index in 0 until size) {
            // Big-endian. Example: value 0x1234, size 2 gives 0x12 then 0x34.
            target[offset + index] = (value ushr (8 * (size - 1 - index))).toByte()
        }
    }

    private fun getInt(source: ByteArray, offset: Int, size: Int): Int =
        (0 until size).fold(0) { value, index -> (value shl 8) or (source[offset + index].toInt() and 0xFF) }

    companion object {
        const val FLAG_FIRST = 0x01
        const val FLAG_LAST = 0x02
        const val FLAG_CONTROL = 0x04
        const val FLAG_ENCRYPTED = 0x08
        const val HEADER_SIZE = 4
        const val MAX_PAYLOAD = 0x4000
        private const val READ_BUFFER_SIZE = MAX_PAYLOAD + 2 * HEADER_SIZE
        private const val WRITE_TIMEOUT_MS = 1000
    }
}
