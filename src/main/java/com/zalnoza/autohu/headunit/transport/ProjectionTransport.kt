/*
 * Defines a byte channel with a label, an open flag, timed reads and writes, and close.
 */
package com.zalnoza.autohu.headunit.transport

interface ProjectionTransport {
    val label: String
    val isOpen: Boolean

    fun read(buffer: ByteArray, length: Int, timeoutMs: Int): Int
    fun write(buffer: ByteArray, length: Int, timeoutMs: Int): Int
    fun close()
}
