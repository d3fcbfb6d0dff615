// The stand-in phone's side of the Android Auto protocol: frames, TLS server, session, and records.
package com.zalnoza.autohu.standin

import android.content.Context
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin

/**
 * Runs on the thread of the head unit's bulk OUT write: [onHostBytes] parses the frames, and every
 * answer goes to [toHost] (one frame per call) before the write returns. [clearToHost] drops the
 * answers the head unit has not read when VERSION_REQUEST starts a new session.
 */
class StandInAapPhone(
    private val context: Context,
    private val toHost: (ByteArray) -> Unit,
    private val clearToHost: () -> Unit,
) {
    private val lock = Any()

    /** False makes the phone ignore VERSION_REQUEST, so the head unit sees no answer. */
    @Volatile
    var answersVersionRequest = true

    // Session state, reset by each VERSION_REQUEST.
    private var unparsed = ByteArray(0)
    private var tls: PhoneTlsServer? = null
    private var encrypted = false
    private val assembling = mutableMapOf<Int, ByteArrayOutputStream>()
    private var channels = emptyMap<Int, DiscoveredChannel>()
    private val opensUnanswered = mutableSetOf<Int>()
    private var microphoneOpen = false
    private var microphoneFramesSinceOpen = 0

    // Records, kept across sessions of this phone.
    private var versionRequests = 0
    private var handshakeCompleted = false
    private var authCompletes = 0
    private var lastServiceDiscovery: ServiceDiscovery? = null
    private val openResponses = linkedMapOf<Int, Int?>()
    private val setups = linkedMapOf<Int, Int?>()
    private val acks = linkedMapOf<Int, Int>()
    private val mediaSent = linkedMapOf<Int, Int>()
    private val touches = mutableListOf<TouchEvent>()
    private val keys = mutableListOf<KeyEvent>()
    private val bindings = mutableListOf<Int?>()
    private val nightModes = mutableListOf<Boolean>()
    private val drivingStatuses = mutableListOf<Int>()
    private val videoFocus = mutableListOf<VideoFocusIndication>()
    private var microphoneFrameCount = 0
    private val microphoneAnswers = mutableListOf<Int?>()
    private val microphoneRequests = mutableListOf<Boolean>()
    private val pings = mutableListOf<Long?>()
    private var shutdownResponseCount = 0
    private val problems = mutableListOf<String>()

    val versionRequestCount: Int get() = synchronized(lock) { versionRequests }
    val tlsHandshakeCompleted: Boolean get() = synchronized(lock) { handshakeCompleted }
    val authCompleteSeen: Boolean get() = synchronized(lock) { authCompletes > 0 }
    val serviceDiscovery: ServiceDiscovery? get() = synchronized(lock) { lastServiceDiscovery }
    /** Channel id to the status of its CHANNEL_OPEN_RESPONSE. */
    val channelOpenResponses: Map<Int, Int?> get() = synchronized(lock) { openResponses.toMap() }
    /** Channel id to the status of its MEDIA_SETUP_RESPONSE. */
    val setupResponses: Map<Int, Int?> get() = synchronized(lock) { setups.toMap() }
    /** Channel id to the number of MEDIA_ACKs received on it. */
    val mediaAcks: Map<Int, Int> get() = synchronized(lock) { acks.toMap() }
    /** Channel id to the number of media messages (codec config and frames) the phone sent on it. */
    val mediaMessagesSent: Map<Int, Int> get() = synchronized(lock) { mediaSent.toMap() }
    val touchEvents: List<TouchEvent> get() = synchronized(lock) { touches.toList() }
    val keyEvents: List<KeyEvent> get() = synchronized(lock) { keys.toList() }
    val bindingResponses: List<Int?> get() = synchronized(lock) { bindings.toList() }
    val nightModeEvents: List<Boolean> get() = synchronized(lock) { nightModes.toList() }
    val drivingStatusEvents: List<Int> get() = synchronized(lock) { drivingStatuses.toList() }
    val videoFocusIndications: List<VideoFocusIndication> get() = synchronized(lock) { videoFocus.toList() }
    val microphoneFrames: Int get() = synchronized(lock) { microphoneFrameCount }
    /** The status of each MICROPHONE_RESPONSE received. */
    val microphoneResponses: List<Int?> get() = synchronized(lock) { microphoneAnswers.toList() }
    /** The open flag of each MICROPHONE_REQUEST the phone sent, in order. */
    val microphoneRequestsSent: List<Boolean> get() = synchronized(lock) { microphoneRequests.toList() }
    /** Timestamps of the PING_RESPONSEs received. */
    val pingResponses: List<Long?> get() = synchronized(lock) { pings.toList() }
    val shutdownResponseSeen: Boolean get() = synchronized(lock) { shutdownResponseCount > 0 }
    /** What the phone could not parse or did not expect; empty in a clean run. */
    val errors: List<String> get() = synchronized(lock) { problems.toList() }

    fun onHostBytes(bytes: ByteArray) = synchronized(lock) {
        unparsed += bytes
        try {
            while (unparsed.size >= 4) {
                val flags = unparsed[1].toInt() and 0xFF
                val length = u16(unparsed, 2)
                val headerSize = if (flags and FIRST != 0 && flags and LAST == 0) 8 else 4
                if (unparsed.size < headerSize + length) break
                val channel = unparsed[0].toInt() and 0xFF
                val payload = unparsed.copyOfRange(headerSize, headerSize + length)
                unparsed = unparsed.copyOfRange(headerSize + length, unparsed.size)
                onFrame(channel, flags, payload)
            }
        } catch (error: Exception) {
            problems += "frame handling failed: $error"
            unparsed = ByteArray(0)
        }
    }

    /** Sends SHUTDOWN_REQUEST (reason 1) on the control channel, as a phone ending the session. */
    fun sendShutdownRequest() = synchronized(lock) {
        send(0, false, SHUTDOWN_REQUEST, PhoneProtoWriter().varint(1, 1).toByteArray())
    }

    private fun onFrame(channel: Int, flags: Int, payload: ByteArray) {
        val data = if (flags and ENCRYPTED != 0) {
            (tls ?: error("encrypted frame before the TLS handshake")).decrypt(payload)
        } else {
            payload
        }
        if (flags and FIRST != 0) assembling[channel] = ByteArrayOutputStream()
        val message = assembling.getOrPut(channel) { ByteArrayOutputStream() }
        message.write(data)
        if (flags and LAST == 0) return
        assembling.remove(channel)
        val bytes = message.toByteArray()
        if (bytes.size < 2) {
            problems += "message shorter than its id on channel $channel"
            return
        }
        val body = bytes.copyOfRange(2, bytes.size)
        if (channel == 0) onControlMessage(u16(bytes, 0), body) else onChannelMessage(channel, u16(bytes, 0), body)
    }

    private fun onControlMessage(id: Int, body: ByteArray) {
        when (id) {
            VERSION_REQUEST -> {
                versionRequests++
                startNewSession()
                if (answersVersionRequest) send(0, false, VERSION_RESPONSE, u16s(1, 1, 0))
            }
            SSL_HANDSHAKE -> {
                val server = tls ?: error("SSL_HANDSHAKE before VERSION_REQUEST")
                val answer = server.handshake(body)
                if (answer.isNotEmpty()) send(0, false, SSL_HANDSHAKE, answer)
                if (server.handshakeDone) handshakeCompleted = true
            }
            AUTH_COMPLETE -> {
                authCompletes++
                val status = PhoneProtoMessage(body).int(1)
                if (status != 0) problems += "AUTH_COMPLETE status $status"
                if (tls?.handshakeDone != true) problems += "AUTH_COMPLETE before the TLS handshake finished"
                encrypted = true
                send(0, false, SERVICE_DISCOVERY_REQUEST, ByteArray(0))
            }
            SERVICE_DISCOVERY_RESPONSE -> {
                val discovery = parseServiceDiscovery(PhoneProtoMessage(body))
                lastServiceDiscovery = discovery
                channels = discovery.channels.associateBy { it.id }
                opensUnanswered.clear()
                for (channel in discovery.channels) {
                    opensUnanswered += channel.id
                    send(channel.id, true, CHANNEL_OPEN_REQUEST, PhoneProtoWriter().varint(1, 0).varint(2, channel.id).toByteArray())
                }
            }
            PING_REQUEST -> send(0, false, PING_RESPONSE, PhoneProtoWriter().varint(1, PhoneProtoMessage(body).long(1) ?: 0L).toByteArray())
            PING_RESPONSE -> pings += PhoneProtoMessage(body).long(1)
            NAVIGATION_FOCUS_RESPONSE, AUDIO_FOCUS_RESPONSE -> Unit
            SHUTDOWN_RESPONSE -> shutdownResponseCount++
            else -> problems += "unexpected control message $id"
        }
    }

    private fun onChannelMessage(channel: Int, id: Int, body: ByteArray) {
        if (id == CHANNEL_OPEN_RESPONSE) {
            openResponses[channel] = PhoneProtoMessage(body).int(1)
            onChannelOpened(channel)
            return
        }
        // Microphone data is raw PCM, so the body is parsed only for the messages that need it.
        val message by lazy { PhoneProtoMessage(body) }
        when (channels[channel]?.kind) {
            ChannelKind.VIDEO, ChannelKind.AUDIO -> when (id) {
                MEDIA_SETUP_RESPONSE -> {
                    setups[channel] = message.int(1)
                    startMedia(channel)
                }
                MEDIA_ACK -> acks[channel] = (acks[channel] ?: 0) + 1
                VIDEO_FOCUS_INDICATION -> videoFocus += VideoFocusIndication(message.int(1), message.bool(2))
                else -> problems += "unexpected media message $id on channel $channel"
            }
            ChannelKind.MICROPHONE -> when (id) {
                MEDIA_DATA -> onMicrophoneFrame(channel)
                MICROPHONE_RESPONSE -> microphoneAnswers += message.int(1)
                MEDIA_ACK -> acks[channel] = (acks[channel] ?: 0) + 1
                else -> problems += "unexpected microphone message $id on channel $channel"
            }
            ChannelKind.INPUT -> when (id) {
                INPUT_EVENT -> onInputEvent(message)
                BINDING_RESPONSE -> bindings += message.int(1)
                else -> problems += "unexpected input message $id on channel $channel"
            }
            ChannelKind.SENSOR -> when (id) {
                SENSOR_START_RESPONSE -> Unit
                SENSOR_EVENT -> {
                    message.messages(SENSOR_NIGHT_MODE).forEach { nightModes += it.bool(1) ?: false }
                    message.messages(SENSOR_DRIVING_STATUS).forEach { drivingStatuses += it.int(1) ?: 0 }
                }
                else -> problems += "unexpected sensor message $id on channel $channel"
            }
            else -> problems += "message $id on channel $channel, which was not offered"
        }
    }

    private fun onChannelOpened(channel: Int) {
        val descriptor = channels[channel] ?: return
        when (descriptor.kind) {
            ChannelKind.VIDEO -> send(channel, false, MEDIA_SETUP_REQUEST, PhoneProtoWriter().varint(1, CODEC_H264).toByteArray())
            ChannelKind.AUDIO -> send(channel, false, MEDIA_SETUP_REQUEST, PhoneProtoWriter().varint(1, CODEC_PCM).toByteArray())
            ChannelKind.INPUT -> send(
                channel,
                false,
                BINDING_REQUEST,
                PhoneProtoWriter().apply { descriptor.keycodes.forEach { varint(1, it) } }.toByteArray(),
            )
            ChannelKind.SENSOR -> descriptor.sensorTypes.filter { it == SENSOR_NIGHT_MODE || it == SENSOR_DRIVING_STATUS }.forEach {
                send(channel, false, SENSOR_START_REQUEST, PhoneProtoWriter().varint(1, it).varint(2, 0).toByteArray())
            }
            ChannelKind.MICROPHONE -> requestMicrophone(channel, open = true)
            ChannelKind.OTHER -> Unit
        }
        opensUnanswered -= channel
        if (opensUnanswered.isEmpty()) {
            send(0, false, NAVIGATION_FOCUS_REQUEST, PhoneProtoWriter().varint(1, 2).toByteArray())
            send(0, false, AUDIO_FOCUS_REQUEST, PhoneProtoWriter().varint(1, 1).toByteArray())
            send(0, false, PING_REQUEST, PhoneProtoWriter().varint(1, nowMicros()).toByteArray())
        }
    }

    /** Answers SETUP_RESPONSE: START_INDICATION, then a few media messages. */
    private fun startMedia(channel: Int) {
        val descriptor = channels[channel] ?: return
        send(channel, false, MEDIA_START_INDICATION, PhoneProtoWriter().varint(1, channel).varint(2, 0).toByteArray())
        if (descriptor.kind == ChannelKind.VIDEO) {
            sendMedia(channel, MEDIA_CODEC_CONFIG, H264_SPS_PPS)
            // The stub sends the codec config and three fixed slices once and then stops, whereas
            // a phone projecting Android Auto keeps streaming video frames for as long as the
            // session runs.
            H264_FRAMES.forEach { sendMedia(channel, MEDIA_DATA, timestamped(it)) }
        } else {
            val format = descriptor.audioFormats.firstOrNull() ?: AudioFormat(48000, 2)
            // Each audio channel gets just PCM_FRAMES tone frames once, right after setup,
            // whatever is playing; a phone sends audio only while it has something to play.
            repeat(PCM_FRAMES) { sendMedia(channel, MEDIA_DATA, timestamped(pcmTone(format, it))) }
        }
    }

    private fun sendMedia(channel: Int, id: Int, body: ByteArray) {
        send(channel, false, id, body)
        mediaSent[channel] = (mediaSent[channel] ?: 0) + 1
    }

    private fun onMicrophoneFrame(channel: Int) {
        microphoneFrameCount++
        microphoneFramesSinceOpen++
        if (microphoneOpen && microphoneFramesSinceOpen >= MICROPHONE_FRAMES_BEFORE_CLOSE) requestMicrophone(channel, open = false)
    }

    private fun requestMicrophone(channel: Int, open: Boolean) {
        microphoneOpen = open
        microphoneFramesSinceOpen = 0
        microphoneRequests += open
        send(channel, false, MICROPHONE_REQUEST, PhoneProtoWriter().bool(1, open).toByteArray())
    }

    private fun onInputEvent(message: PhoneProtoMessage) {
        message.message(3)?.let { touch ->
            touches += TouchEvent(
                action = touch.int(3) ?: -1,
                pointers = touch.messages(1).map { TouchPointer(it.int(1) ?: 0, it.int(2) ?: 0, it.int(3) ?: 0) },
            )
        }
        message.message(4)?.messages(1)?.forEach {
            keys += KeyEvent(it.int(1) ?: 0, it.bool(2) ?: false, it.int(3), it.bool(4))
        }
    }

    private fun parseServiceDiscovery(message: PhoneProtoMessage) = ServiceDiscovery(
        channels = message.messages(1).map(::parseChannel),
        headUnitName = message.string(2),
    )

    private fun parseChannel(descriptor: PhoneProtoMessage): DiscoveredChannel {
        val id = descriptor.int(1) ?: -1
        descriptor.message(2)?.let { sensor ->
            return DiscoveredChannel(id, ChannelKind.SENSOR, sensorTypes = sensor.messages(1).mapNotNull { it.int(1) })
        }
        descriptor.message(3)?.let { av ->
            return if (av.int(1) == STREAM_VIDEO) {
                val configs = av.messages(4).map { VideoConfig(it.int(1) ?: 0, it.int(3) ?: 0, it.int(4) ?: 0, it.int(5) ?: 0) }
                DiscoveredChannel(id, ChannelKind.VIDEO, videoConfigs = configs)
            } else {
                val formats = av.messages(3).map { AudioFormat(it.int(1) ?: 0, it.int(3) ?: 0) }
                DiscoveredChannel(id, ChannelKind.AUDIO, audioType = av.int(2), audioFormats = formats)
            }
        }
        descriptor.message(4)?.let { input ->
            val touch = input.message(2)
            return DiscoveredChannel(id, ChannelKind.INPUT, keycodes = input.ints(1), touchWidth = touch?.int(1), touchHeight = touch?.int(2))
        }
        if (descriptor.message(5) != null) return DiscoveredChannel(id, ChannelKind.MICROPHONE)
        return DiscoveredChannel(id, ChannelKind.OTHER)
    }

    private fun startNewSession() {
        clearToHost()
        tls = PhoneTlsServer(context)
        encrypted = false
        assembling.clear()
        channels = emptyMap()
        opensUnanswered.clear()
        microphoneOpen = false
        microphoneFramesSinceOpen = 0
    }

    /** Frames [body] with its id; encrypted after AUTH_COMPLETE, each frame's plaintext in its own records. */
    private fun send(channel: Int, control: Boolean, id: Int, body: ByteArray) {
        val message = byteArrayOf((id shr 8).toByte(), id.toByte()) + body
        val chunkSize = if (encrypted) MAX_ENCRYPTED_CHUNK else MAX_FRAME_PAYLOAD
        val chunks = (message.indices step chunkSize).map { message.copyOfRange(it, minOf(it + chunkSize, message.size)) }
        chunks.forEachIndexed { index, chunk ->
            val first = index == 0
            val last = index == chunks.lastIndex
            val payload = if (encrypted) tls!!.encrypt(chunk) else chunk
            var flags = 0
            if (first) flags = flags or FIRST
            if (last) flags = flags or LAST
            if (control) flags = flags or CONTROL
            if (encrypted) flags = flags or ENCRYPTED
            val header = ByteArrayOutputStream().apply {
                write(channel)
                write(flags)
                write(payload.size shr 8)
                write(payload.size and 0xFF)
                if (first && !last) {
                    for (shift in intArrayOf(24, 16, 8, 0)) write(message.size shr shift and 0xFF)
                }
            }
            toHost(header.toByteArray() + payload)
        }
    }

    private fun timestamped(data: ByteArray): ByteArray {
        val micros = nowMicros()
        return ByteArray(8) { (micros shr (56 - 8 * it)).toByte() } + data
    }

    /** 10 ms of a quiet 440 Hz tone in [format] (little-endian 16-bit samples, channels interleaved). */
    private fun pcmTone(format: AudioFormat, frameIndex: Int): ByteArray {
        val samples = format.sampleRate / 100
        val out = ByteArrayOutputStream()
        for (i in 0 until samples) {
            val t = (frameIndex * samples + i).toDouble() / format.sampleRate
            val value = (sin(2 * PI * 440 * t) * 2000).toInt()
            repeat(maxOf(format.channelCount, 1)) {
                out.write(value and 0xFF)
                out.write(value shr 8 and 0xFF)
            }
        }
        return out.toByteArray()
    }

    private fun nowMicros(): Long = System.nanoTime() / 1000

    private fun u16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private fun u16s(vararg values: Int): ByteArray =
        values.flatMap { listOf((it shr 8).toByte(), it.toByte()) }.toByteArray()

    private companion object {
        const val FIRST = 0x01
        const val LAST = 0x02
        const val CONTROL = 0x04
        const val ENCRYPTED = 0x08
        const val MAX_FRAME_PAYLOAD = 0x4000
        /** Leaves room for the TLS record header and tag within one frame payload. */
        const val MAX_ENCRYPTED_CHUNK = 0x3F00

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

        const val MEDIA_DATA = 0x0000
        const val MEDIA_CODEC_CONFIG = 0x0001
        const val MEDIA_SETUP_REQUEST = 0x8000
        const val MEDIA_START_INDICATION = 0x8001
        const val MEDIA_SETUP_RESPONSE = 0x8003
        const val MEDIA_ACK = 0x8004
        const val MICROPHONE_REQUEST = 0x8005
        const val MICROPHONE_RESPONSE = 0x8006
        const val VIDEO_FOCUS_INDICATION = 0x8008
        const val INPUT_EVENT = 0x8001
        const val BINDING_REQUEST = 0x8002
        const val BINDING_RESPONSE = 0x8003
        const val SENSOR_START_REQUEST = 0x8001
        const val SENSOR_START_RESPONSE = 0x8002
        const val SENSOR_EVENT = 0x8003

        const val STREAM_VIDEO = 3
        const val CODEC_PCM = 1
        const val CODEC_H264 = 3
        const val SENSOR_NIGHT_MODE = 10
        const val SENSOR_DRIVING_STATUS = 13
        const val PCM_FRAMES = 3
        const val MICROPHONE_FRAMES_BEFORE_CLOSE = 3

        /** SPS (Baseline, level 3.1, 800x480 as 50x30 macroblocks, no VUI) and PPS, Annex-B. */
        val H264_SPS_PPS = hex("00000001 6742C01F DA0320F6 40 00000001 68CE3C80")

        /** An IDR slice and two P slices: NAL headers with short bodies, Annex-B. */
        val H264_FRAMES = listOf(
            hex("00000001 65888040 0C7F"),
            hex("00000001 419A0210 38"),
            hex("00000001 419A0420 58"),
        )

        fun hex(text: String): ByteArray =
            text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
