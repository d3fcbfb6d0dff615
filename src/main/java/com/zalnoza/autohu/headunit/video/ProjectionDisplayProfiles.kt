/*
 * Builds a ProjectionDisplayProfile from the display metrics and two stored preferences, a video
 * mode and an inset mode. The long side of the screen, minus an inset at each end, is compared
 * with either the 800x480 or the 1280x720 video frame, and the margins, render surface, touch
 * area, density and frame rate follow from that. from reads preferences and metrics from a
 * Context, while fromDisplayMetrics does the computation and can be called directly with explicit
 * modes.
 */
package com.zalnoza.autohu.headunit.video

import android.content.Context
import android.util.DisplayMetrics
import com.zalnoza.autohu.preferences.AppPreferences
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ProjectionDisplayProfiles {
    const val VIDEO_RESOLUTION_800X480 = 1
    const val VIDEO_RESOLUTION_1280X720 = 2

    private const val MIN_DENSITY_DPI = 160
    private const val MAX_DENSITY_DPI = 320
    private const val COMPACT_DENSITY_DPI = 160
    private const val COMPACT_VIDEO_WIDTH = 800
    private const val COMPACT_VIDEO_HEIGHT = 480
    private const val HD_VIDEO_WIDTH = 1280
    private const val HD_VIDEO_HEIGHT = 720
    private const val STANDARD_PRESENTATION_FPS = 30
    private const val OPTIMIZED_PRESENTATION_FPS = 20
    private const val ASPECT_TOLERANCE_PERCENT = 8
    private const val SMALL_INSET_PX = 16
    private const val MEDIUM_INSET_PX = 32

    fun from(context: Context): ProjectionDisplayProfile {
        val preferences = AppPreferences(context)
        val metrics = context.resources.displayMetrics
        return fromDisplayMetrics(metrics, preferences.videoProfileMode, preferences.videoInsetMode)
    }

    fun fromDisplayMetrics(
        metrics: DisplayMetrics,
        mode: String = "compat_720p",
        insetMode: String = "none"
    ): ProjectionDisplayProfile {
        val rawDisplayWidth = metrics.widthPixels.coerceAtLeast(1)
        val rawDisplayHeight = metrics.heightPixels.coerceAtLeast(1)
        // Unknown inset modes fall back to no inset.
        val insetPx = when (insetMode) {
            "small" -> SMALL_INSET_PX
            "medium" -> MEDIUM_INSET_PX
            else -> 0
        }
        // Orientation is ignored: the larger metric is always treated as width and the smaller as
        // height.
        val rawLong = max(rawDisplayWidth, rawDisplayHeight)
        val rawShort = min(rawDisplayWidth, rawDisplayHeight)
        // The inset is trimmed from both ends of the long side only; with a 1280x720 screen and
        // the small inset, longSide becomes 1248 and touchInsetLeft later becomes 16.
        val longSide = (rawLong - 2 * insetPx).coerceAtLeast(1)
        val shortSide = rawShort
        val useHdProfile = shouldUseHdProfile(longSide, shortSide, mode)
        // Lite profiles pin density at 160, while HD profiles take the device density clamped to
        // 160..320.
        val densityDpi = if (useHdProfile) metrics.densityDpi.coerceIn(MIN_DENSITY_DPI, MAX_DENSITY_DPI) else COMPACT_DENSITY_DPI
        val baseVideoWidth = if (useHdProfile) HD_VIDEO_WIDTH else COMPACT_VIDEO_WIDTH
        val baseVideoHeight = if (useHdProfile) HD_VIDEO_HEIGHT else COMPACT_VIDEO_HEIGHT
        val videoResolutionType = if (useHdProfile) VIDEO_RESOLUTION_1280X720 else VIDEO_RESOLUTION_800X480
        // Margins are the part of the video frame the display can't show; a display larger than
        // the frame gives zero rather than a negative margin. For 1248x720 under HD this is 32x0.
        val marginWidth = (baseVideoWidth - longSide).coerceAtLeast(0)
        val marginHeight = (baseVideoHeight - shortSide).coerceAtLeast(0)

        val targetAspectClose = isCloseAspect(longSide, shortSide, baseVideoWidth, baseVideoHeight)

        // The surface follows the display when a lite display covers the video, or when it is larger with a close aspect
        val scaledSurface = !useHdProfile && longSide >= baseVideoWidth && shortSide >= baseVideoHeight ||
            longSide > baseVideoWidth && shortSide > baseVideoHeight && targetAspectClose
        val surfaceWidth = if (scaledSurface) longSide else baseVideoWidth
        val surfaceHeight = if (scaledSurface) shortSide else baseVideoHeight
        // Touch coordinates span the trimmed display in HD mode but the fixed 800x480 frame in
        // lite mode.
        val touchWidth = if (useHdProfile) longSide else baseVideoWidth
        val touchHeight = if (useHdProfile) shortSide else baseVideoHeight
        // Half the trimmed amount on each axis; the short side is never trimmed, so touchInsetTop
        // is always 0.
        val touchInsetLeft = (rawLong - longSide) / 2
        val touchInsetTop = (rawShort - shortSide) / 2

        // Cases are tried in order. In HD, 1920x1080 matches the 16:9 aspect exactly and gets
        // large_720p_scaled, while 1920x1200 differs by 153600 against a tolerance of 122880 and
        // gets large_720p_centered; 1248x720 falls through to scaled_car_720p_margins.
        val selectedName = when {
            !useHdProfile && scaledSurface -> "lite_800x480_scaled"
            !useHdProfile -> "lite_800x480"
            longSide == HD_VIDEO_WIDTH && shortSide == HD_VIDEO_HEIGHT -> "native_1280x720"
            longSide >= HD_VIDEO_WIDTH && shortSide < HD_VIDEO_HEIGHT -> "compat_720p_margins"
            longSide >= HD_VIDEO_WIDTH && shortSide >= HD_VIDEO_HEIGHT ->
                if (scaledSurface) "large_720p_scaled" else "large_720p_centered"
            else -> "scaled_car_720p_margins"
        }

        // The optimized mode only adds a name prefix and lowers presentation to 20 fps;
        // shouldUseHdProfile already forces HD for it.
        val optimized = mode == "optimized_720p"
        val profileName = if (optimized) "optimized_$selectedName" else selectedName
        val scaleMode = when {
            !useHdProfile && scaledSurface -> "surface-scaled-light-profile"
            scaledSurface -> "surface-scaled-same-aspect"
            useHdProfile -> "surface-center-crop-with-ui-margins"
            else -> "surface-centered"
        }

        return ProjectionDisplayProfile(
            name = profileName,
            rawDisplayWidth = rawDisplayWidth,
            rawDisplayHeight = rawDisplayHeight,
            displayWidth = longSide,
            displayHeight = shortSide,
            videoWidth = baseVideoWidth,
            videoHeight = baseVideoHeight,
            resolutionType = videoResolutionType,
            marginWidth = marginWidth,
            marginHeight = marginHeight,
            densityDpi = densityDpi,
            surfaceWidth = surfaceWidth,
            surfaceHeight = surfaceHeight,
            touchWidth = touchWidth,
            touchHeight = touchHeight,
            touchInsetLeft = touchInsetLeft,
            touchInsetTop = touchInsetTop,
            presentationFps = if (optimized) OPTIMIZED_PRESENTATION_FPS else STANDARD_PRESENTATION_FPS,
            scaleMode = scaleMode
        )
    }

    /**
     * Explicit modes override the screen; any other mode picks HD exactly when the short side
     * exceeds 480, e.g. 1024x600 gives HD and 800x480 gives lite. The default compat_720p mode
     * always forces HD.
     */
    internal fun shouldUseHdProfile(displayWidth: Int, displayHeight: Int, mode: String): Boolean {
        val automaticLite = displayHeight <= COMPACT_VIDEO_HEIGHT
        return when (mode) {
            "lite_800x480" -> false
            "compat_720p",
            "optimized_720p" -> true
            else -> !automaticLite && (displayWidth > COMPACT_VIDEO_WIDTH || displayHeight > COMPACT_VIDEO_HEIGHT)
        }
    }

    /**
     * Compares cross-products in Long, avoiding division and Int overflow, and accepts a
     * difference of up to 8 percent of the ideal product.
     */
    private fun isCloseAspect(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Boolean {
        val actual = width.toLong() * targetHeight
        val ideal = height.toLong() * targetWidth
        val tolerance = ideal * ASPECT_TOLERANCE_PERCENT / 100L
        return abs(actual - ideal) <= tolerance
    }
}
