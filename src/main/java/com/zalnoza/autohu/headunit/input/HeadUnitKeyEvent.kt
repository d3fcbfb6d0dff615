/*
 * Immutable key press or release record queued for the head unit.
 */
package com.zalnoza.autohu.headunit.input

data class HeadUnitKeyEvent(
    val timestampNanos: Long,
    val keyCode: Int,
    val isDown: Boolean,
    val metaState: Int = 0,
    val longPress: Boolean = false
)
