package com.zalnoza.autohu.headunit.input

/**
 * A touch position already mapped into the phone's touch-screen coordinates.
 */
data class ProjectionTouchPoint(
    val x: Int,
    val y: Int
)
