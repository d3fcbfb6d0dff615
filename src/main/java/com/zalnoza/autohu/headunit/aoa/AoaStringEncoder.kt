package com.zalnoza.autohu.headunit.aoa

/**
 * Example: "ab" encodes to three bytes, 0x61 0x62 0x00.
 */
object AoaStringEncoder {
    /**
     * AOA identity strings travel as UTF-8 with a terminating NUL byte, so an empty value is one
     * byte long.
     */
    fun encode(value: String): ByteArray = value.toByteArray(Charsets.UTF_8) + 0.toByte()
}
