// What the stand-in phone read from the head unit's Android Auto messages, as plain values for tests.
package com.zalnoza.autohu.standin

enum class ChannelKind { VIDEO, AUDIO, INPUT, SENSOR, MICROPHONE, OTHER }

data class AudioFormat(val sampleRate: Int, val channelCount: Int)

data class VideoConfig(
    val resolution: Int,
    val marginWidth: Int,
    val marginHeight: Int,
    val dpi: Int,
)

/**
 * One channel offered in SERVICE_DISCOVERY_RESPONSE. [audioType] (1 speech, 2 system, 3 media) and
 * [audioFormats] are for audio channels; [keycodes] and the touch size for input; [sensorTypes] for
 * sensors.
 */
data class DiscoveredChannel(
    val id: Int,
    val kind: ChannelKind,
    val audioType: Int? = null,
    val audioFormats: List<AudioFormat> = emptyList(),
    val videoConfigs: List<VideoConfig> = emptyList(),
    val keycodes: List<Int> = emptyList(),
    val touchWidth: Int? = null,
    val touchHeight: Int? = null,
    val sensorTypes: List<Int> = emptyList(),
)

data class ServiceDiscovery(
    val channels: List<DiscoveredChannel>,
    val headUnitName: String?,
) {
    fun channelsOf(kind: ChannelKind): List<DiscoveredChannel> = channels.filter { it.kind == kind }
}

data class TouchPointer(val x: Int, val y: Int, val pointerId: Int)

/** [action] is the MotionEvent action code (0 down, 1 up, 2 move, 5 pointer down, 6 pointer up). */
data class TouchEvent(val action: Int, val pointers: List<TouchPointer>)

data class KeyEvent(val keycode: Int, val down: Boolean, val metastate: Int?, val longpress: Boolean?)

data class VideoFocusIndication(val mode: Int?, val unrequested: Boolean?)
