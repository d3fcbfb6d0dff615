/*
 * Reads every field into a list of field-number and value pairs, in wire order, during
 * construction; the accessors then filter that list by field number, so repeated fields keep their
 * order and the bytes are parsed only once.
 */
package com.zalnoza.autohu.headunit.session

import com.zalnoza.autohu.headunit.session.ProtoWriter.Companion.WIRE_FIXED32
import com.zalnoza.autohu.headunit.session.ProtoWriter.Companion.WIRE_FIXED64
import com.zalnoza.autohu.headunit.session.ProtoWriter.Companion.WIRE_LENGTH_DELIMITED
import com.zalnoza.autohu.headunit.session.ProtoWriter.Companion.WIRE_VARINT

/**
 * Parses one protobuf message at construction. Varints are kept as Long and length-delimited
 * values as ByteArray; fixed 32/64-bit fields are skipped. Malformed input throws
 * IllegalArgumentException.
 */
class ProtoReader(private val bytes: ByteArray) {
    private val fields = mutableListOf<Pair<Int, Any>>()
    private var position = 0

    init {
        while (position < bytes.size) {
            val key = readVarint()
            // Key 0x12 (18) gives field 2 and wire type 2, a length-delimited value.
            val field = (key ushr 3).toInt()
            when ((key and 0x7).toInt()) {
                WIRE_VARINT -> fields += field to readVarint()
                WIRE_LENGTH_DELIMITED -> {
                    val length = readVarint().toInt()
                    require(length >= 0 && position + length <= bytes.size) { "Truncated field $field" }
                    fields += field to bytes.copyOfRange(position, position + length)
                    position += length
                }
                // Fixed fields are skipped without a bounds check; a short one moves position past
                // the end, and the final check rejects the message.
                WIRE_FIXED64 -> position += 8
                WIRE_FIXED32 -> position += 4
                else -> throw IllegalArgumentException("Unsupported wire type in field $field")
            }
        }
        require(position == bytes.size) { "Truncated message" }
    }

    /**
     * A repeated scalar read as one value gives the last occurrence, as protobuf merging does.
     */
    fun varint(field: Int): Long? = varints(field).lastOrNull()

    /**
     * Entries holding bytes fail the cast and are dropped, so a length-delimited field gives an
     * empty list here.
     */
    fun varints(field: Int): List<Long> = fields.filter { it.first == field }.mapNotNull { it.second as? Long }

    fun bool(field: Int): Boolean? = varint(field)?.let { it != 0L }

    private fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            require(position < bytes.size && shift < 64) { "Truncated varint" }
            val byte = bytes[position++].toInt()
            // Bytes 0xAC 0x02 give 0x2C, then 2 shl 7 added, so 300.
            result = result or ((byte and 0x7F).toLong() shl shift)
            if (byte and 0x80 == 0) return result
            shift += 7
        }
    }
}
