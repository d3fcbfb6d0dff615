package com.zalnoza.autohu.headunit.session

import java.io.ByteArrayOutputStream

/**
 * Writes protobuf fields in call order: varints (wire type 0) and length-delimited values (wire
 * type 2), which is all the Android Auto messages of the head unit need.
 */
class ProtoWriter {
    private val out = ByteArrayOutputStream()

    fun varint(field: Int, value: Long): ProtoWriter {
        // Wire type 0, so the key is the field shifted alone, e.g. field 2 gives key 0x10.
        writeVarint((field shl 3).toLong())
        writeVarint(value)
        return this
    }

    /**
     * The Int is sign-extended, so a negative Int takes ten bytes.
     */
    fun varint(field: Int, value: Int): ProtoWriter = varint(field, value.toLong())

    fun bool(field: Int, value: Boolean): ProtoWriter = varint(field, if (value) 1L else 0L)

    fun bytes(field: Int, value: ByteArray): ProtoWriter {
        // E.g. field 1 gives key 0x0A.
        writeVarint(((field shl 3) or WIRE_LENGTH_DELIMITED).toLong())
        writeVarint(value.size.toLong())
        out.write(value)
        return this
    }

    /**
     * The length written is the UTF-8 byte count, not the character count.
     */
    fun string(field: Int, value: String): ProtoWriter = bytes(field, value.toByteArray(Charsets.UTF_8))

    /**
     * Nested message: the block fills a fresh writer whose bytes become this field's value.
     */
    fun message(field: Int, fill: ProtoWriter.() -> Unit): ProtoWriter =
        bytes(field, ProtoWriter().apply(fill).toByteArray())

    fun toByteArray(): ByteArray = out.toByteArray()

    // Seven bits per byte, lowest first, high bit set while more follow; a negative value takes
    // all ten bytes, as protobuf encodes it.
    private fun writeVarint(value: Long) {
        var rest = value
        // E.g. 300 is written as 0xAC 0x02.
        while (rest and 0x7FL.inv() != 0L) {
            out.write(((rest and 0x7F) or 0x80).toInt())
            // ushr, not shr, so a negative value reaches zero after ten bytes.
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }

    companion object {
        const val WIRE_VARINT = 0
        const val WIRE_FIXED64 = 1
        const val WIRE_LENGTH_DELIMITED = 2
        const val WIRE_FIXED32 = 5
    }
}
