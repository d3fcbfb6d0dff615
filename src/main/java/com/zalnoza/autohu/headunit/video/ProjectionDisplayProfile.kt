/*
 * Holds one resolved layout for projected video: physical and trimmed display size, fixed video
 * frame size with its resolution code, margins, render surface, touch area and insets, density,
 * frame rate and a scale label. Margin halves and usable area are computed once at construction
 * from the video size and total margins.
 */
package com.zalnoza.autohu.headunit.video

data class ProjectionDisplayProfile(
    val name: String,
    val rawDisplayWidth: Int,
    val rawDisplayHeight: Int,
    val displayWidth: Int,
    val displayHeight: Int,
    val videoWidth: Int,
    val videoHeight: Int,
    val resolutionType: Int,
    val marginWidth: Int,
    val marginHeight: Int,
    val densityDpi: Int,
    val surfaceWidth: Int,
    val surfaceHeight: Int,
    val touchWidth: Int,
    val touchHeight: Int,
    val touchInsetLeft: Int,
    val touchInsetTop: Int,
    val presentationFps: Int,
    val scaleMode: String
) {
    /**
     * An odd total puts the extra pixel on the right, e.g. a margin of 5 gives left 2 and right 3;
     * top and bottom split the same way.
     */
    val marginLeft: Int = marginWidth / 2
    val marginRight: Int = marginWidth - marginLeft
    val marginTop: Int = marginHeight / 2
    val marginBottom: Int = marginHeight - marginTop
    /**
     * Clamped to 1 so usable size is never zero or negative when the margins reach or exceed the
     * video size.
     */
    val usableWidth: Int = (videoWidth - marginWidth).coerceAtLeast(1)
    val usableHeight: Int = (videoHeight - marginHeight).coerceAtLeast(1)

    /**
     * Produces a one-line summary of the profile, with margins shown as L/T/R/B.
     */
    fun toLogString(): String {
        return buildString {
            append("profile=").append(name)
            append(" display=").append(displayWidth).append("x").append(displayHeight)
            append(" raw=").append(rawDisplayWidth).append("x").append(rawDisplayHeight)
            append(" video=").append(videoWidth).append("x").append(videoHeight)
            append(" usable=").append(usableWidth).append("x").append(usableHeight)
            append(" margins=")
                .append("L").append(marginLeft)
                .append("/T").append(marginTop)
                .append("/R").append(marginRight)
                .append("/B").append(marginBottom)
            append(" surface=").append(surfaceWidth).append("x").append(surfaceHeight)
            append(" touch=").append(touchWidth).append("x").append(touchHeight)
            append(" touchInset=L").append(touchInsetLeft).append("/T").append(touchInsetTop)
            append(" density=").append(densityDpi)
            append(" presentationFps=").append(presentationFps)
            append(" scale=").append(scaleMode)
        }
    }
}
