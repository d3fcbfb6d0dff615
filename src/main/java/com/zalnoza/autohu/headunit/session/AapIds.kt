/*
 * Gathers the numeric channel and message ids used by the handshake and the projection session.
 * The ids are plain Int constants, so the values from 0x8000 upward repeat across groups. For
 * example, 0x8001 is START_INDICATION, INPUT_EVENT and SENSOR_START_REQUEST at once, and only the
 * channel a message arrives on tells them apart. For this reason ProjectionSession compares ids
 * only inside a per-channel branch.
 */
package com.zalnoza.autohu.headunit.session

/**
 * Channel ids the head unit offers in its service discovery response; 0 is the control channel.
 */
object AapChannels {
    /**
     * Channel numbers travel as a single header byte, so every value must stay within 0 to 255.
     */
    const val CONTROL = 0
    const val VIDEO = 1
    const val INPUT = 2
    const val SENSOR = 3
    const val MICROPHONE = 4
    const val MEDIA_AUDIO = 5
    const val SPEECH_AUDIO = 6
}

/**
 * Message ids; the ids from 0x8000 up mean different messages on media, input and sensor channels.
 */
object AapMessageIds {
    const val VERSION_REQUEST = 1
    const val VERSION_RESPONSE = 2
    const val SSL_HANDSHAKE = 3
    const val AUTH_COMPLETE = 4
    const val SERVICE_DISCOVERY_REQUEST = 5
    const val SERVICE_DISCOVERY_RESPONSE = 6
    const val CHANNEL_OPEN_REQUEST = 7
    const val CHANNEL_OPEN_RESPONSE = 8
    const val PING_REQUEST = 11
    const val PING_RESPONSE = 12
    const val NAVIGATION_FOCUS_REQUEST = 13
    const val NAVIGATION_FOCUS_RESPONSE = 14
    const val SHUTDOWN_REQUEST = 15
    const val SHUTDOWN_RESPONSE = 16
    const val AUDIO_FOCUS_REQUEST = 18
    const val AUDIO_FOCUS_RESPONSE = 19

    /**
     * MEDIA_CODEC_CONFIG has the same value as VERSION_REQUEST (1). The two stay apart only
     * because control-channel messages are routed before media handling.
     */
    const val MEDIA_DATA = 0x0000
    const val MEDIA_CODEC_CONFIG = 0x0001
    const val SETUP_REQUEST = 0x8000
    const val START_INDICATION = 0x8001
    const val STOP_INDICATION = 0x8002
    const val SETUP_RESPONSE = 0x8003
    const val MEDIA_ACK = 0x8004
    const val MICROPHONE_REQUEST = 0x8005
    const val MICROPHONE_RESPONSE = 0x8006
    const val VIDEO_FOCUS_REQUEST = 0x8007
    const val VIDEO_FOCUS_INDICATION = 0x8008

    const val INPUT_EVENT = 0x8001
    const val BINDING_REQUEST = 0x8002
    const val BINDING_RESPONSE = 0x8003

    const val SENSOR_START_REQUEST = 0x8001
    const val SENSOR_START_RESPONSE = 0x8002
    const val SENSOR_EVENT = 0x8003
}
