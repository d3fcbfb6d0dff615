/*
 * Immutable touch action with its pointer list, queued for the head unit.
 */
package com.zalnoza.autohu.headunit.input

data class HeadUnitTouchEvent(
    val timestampNanos: Long,
    val action: Int,
    val actionIndex: Int,
    val pointers: List<HeadUnitTouchPointer>
)
