/*
 * One touch pointer's id and integer coordinates within a touch event.
 */
package com.zalnoza.autohu.headunit.input

data class HeadUnitTouchPointer(
    val pointerId: Int,
    val x: Int,
    val y: Int
)
