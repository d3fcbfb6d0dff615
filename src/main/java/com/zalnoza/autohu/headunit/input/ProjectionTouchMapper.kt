/*
 * Converts a touch in view coordinates into the projection's touch coordinate space using a
 * display profile, or returns null when the view has no size.
 */
package com.zalnoza.autohu.headunit.input

import com.zalnoza.autohu.headunit.video.ProjectionDisplayProfile

object ProjectionTouchMapper {
    fun map(
        rawX: Float,
        rawY: Float,
        viewWidth: Int,
        viewHeight: Int,
        profile: ProjectionDisplayProfile
    ): ProjectionTouchPoint? {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return null
        }

        val videoX = (rawX / viewWidth.toFloat()) * profile.rawDisplayWidth.toFloat()
        val videoY = (rawY / viewHeight.toFloat()) * profile.rawDisplayHeight.toFloat()

        val insetX = videoX - profile.touchInsetLeft.toFloat()
        val insetY = videoY - profile.touchInsetTop.toFloat()

        // Example: rawX 500 in a 1000-wide view with a raw width of 800 gives 400; an inset of 40
        // gives 360; dividing by a display width of 720 and multiplying by a touch width of 1440
        // gives 720, which is then clamped to 0..1439.
        val touchX = (
            (insetX / profile.displayWidth.toFloat()) *
                profile.touchWidth.toFloat()
            ).toInt().coerceIn(0, profile.touchWidth - 1)

        val touchY = (
            (insetY / profile.displayHeight.toFloat()) *
                profile.touchHeight.toFloat()
            ).toInt().coerceIn(0, profile.touchHeight - 1)

        return ProjectionTouchPoint(touchX, touchY)
    }
}
