/*
 * Runs one projection end to end on a dedicated thread. run opens the accessory transport and
 * completes AapHandshake. serve then reads one message at a time with a 50 ms timeout and, after
 * each read, flushes queued input, applies control signals and updates the night-mode sensor.
 * Messages are routed by channel to control, input, sensor or media handlers, which reply through
 * send. send does nothing once connection is null. However the loop ends, finally releases
 * everything, closes the transport, sets isFinished and tells the listener why.
 */
package com.zalnoza.autohu.headunit.session

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import com.zalnoza.autohu.headunit.audio.PcmMicUplinkRecorder
import com.zalnoza.autohu.headunit.audio.ProjectionAudioFocusManager
import com.zalnoza.autohu.headunit.input.HeadUnitInputDispatcher
import com.zalnoza.autohu.headunit.input.SteeringKeyInputBridge
import com.zalnoza.autohu.headunit.session.AapChannels.CONTROL
import com.zalnoza.autohu.headunit.session.AapChannels.INPUT
import com.zalnoza.autohu.headunit.session.AapChannels.MICROPHONE
import com.zalnoza.autohu.headunit.session.AapChannels.SENSOR
import com.zalnoza.autohu.headunit.session.AapChannels.VIDEO
import com.zalnoza.autohu.headunit.session.AapMessageIds as Ids
import com.zalnoza.autohu.headunit.session.ServiceDiscoveryResponse.SENSOR_DRIVING_STATUS
import com.zalnoza.autohu.headunit.session.ServiceDiscoveryResponse.SENSOR_NIGHT_MODE
import com.zalnoza.autohu.headunit.video.ProjectionDisplayProfiles
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.preferences.AppPreferences
import java.nio.ByteBuffer
import java.util.Calendar

/**
 * One Android Auto projection on an accessory-mode phone, on its own thread: opens the vendor
 * interface, runs [AapHandshake], then answers the phone until it shuts down, the transport ends or
 * [stop] is called. Between reads it sends queued touches and keys, applies [signals] and keeps the
 * night-mode sensor current. Everything it started is released when it ends.
 */
class ProjectionSession(
    private val context: Context,
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    private val dispatcher: HeadUnitInputDispatcher,
    private val signals: ProjectionControlSignals,
    surface: () -> Surface?,
    private val listener: Listener
) {
    /** Called on the session thread. */
    interface Listener {
        /**
         * Called once the handshake has completed and the connection is published, before the
         * first message is read.
         */
        fun onSessionRunning()

        /**
         * Called once per run with a short reason, including when the transport could not be
         * opened.
         */
        fun onSessionFinished(reason: String)
    }

    private val preferences = AppPreferences(context)
    private val profile = ProjectionDisplayProfiles.from(context)
    /**
     * Read once at construction, so a preference change applies only to the next session. The flag
     * is passed to the service discovery response.
     */
    private val offerAudio = !preferences.preferPhoneBluetoothAudio
    private val video = ProjectionVideoDecoder(profile, surface)
    /**
     * Keyed by channel; a channel's player is created on the first audio data for that channel.
     */
    private val audioPlayers = HashMap<Int, PcmAudioPlayer>()
    /**
     * Holds the session id per media channel taken from START_INDICATION. Every MEDIA_ACK echoes
     * it, and it is 0 until an indication arrives.
     */
    private val mediaSessions = HashMap<Int, Int>()
    /**
     * Sensor types the phone has started; night-mode events are sent only once that type is in
     * this set.
     */
    private val startedSensors = HashSet<Int>()
    /**
     * The callback runs on the recorder's thread and writes through the volatile connection field.
     */
    private val microphone = PcmMicUplinkRecorder(context) { pcm -> sendMicrophoneFrame(pcm) }
    private val audioFocus = ProjectionAudioFocusManager(context)
    // The focus manager's MediaSession needs a Looper thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once the video channel has been set up. Until then, applySignals leaves pending signals
     * unconsumed.
     */
    private var videoReady = false
    /**
     * Null means nothing has been sent yet, so the next check always sends.
     */
    private var lastNightMode: Boolean? = null

    /**
     * Written by stop from any thread and read by the session loop.
     */
    @Volatile
    private var stopRequested = false

    /**
     * Null before the handshake completes and again after release. During those times, sends from
     * the session thread or the microphone thread do nothing.
     */
    @Volatile
    private var connection: AapConnection? = null

    /** Video frames handed to the decoder so far. */
    val videoFramesQueued: Int get() = video.queuedFrames

    /** True once everything is released, just before the listener hears of the end. */
    @Volatile
    var isFinished = false
        private set

    fun start() {
        // Returns at once; USB opening, the handshake and serving all happen on the new thread.
        Thread(::run, "AutoHU-Projection").start()
    }

    /** The session ends after its current read, within about [READ_TIMEOUT_MS]. */
    fun stop() {
        // Only raises the flag; the loop notices it after its current read returns.
        stopRequested = true
    }

    private fun run() {
        val transport = AccessoryTransportOpener.open(usbManager, device)
        // With no transport there is nothing to release, so the method reports and returns
        // directly instead of going through finally.
        if (transport == null) {
            isFinished = true
            listener.onSessionFinished("accessory interface unavailable")
            return
        }
        // This default reason stands when the loop exits because stop was called.
        var reason = "stopped"
        try {
            val link = AapConnection(transport)
            val handshake = AapHandshake(context).perform(link)
            if (handshake !is SessionHandshakeResult.Completed) {
                reason = "handshake failed: $handshake"
                // Returning inside try still runs finally, which releases resources and reports
                // this reason.
                return
            }
            // Published only after the handshake, so no session message reaches the phone before
            // TLS is set.
            connection = link
            // audioFocus is touched only on the main thread, both here and in release.
            mainHandler.post { audioFocus.activate() }
            SteeringKeyInputBridge.attach(dispatcher)
            AutoHuLogger.headUnit("Projection session started device=${device.deviceName} audio=$offerAudio ${profile.toLogString()}")
            listener.onSessionRunning()
            reason = serve(link)
        } catch (error: Throwable) {
            reason = "error: ${error.message ?: error.javaClass.simpleName}"
        } finally {
            // release clears connection before the transport closes, so microphone frames stop
            // being written first.
            release()
            transport.close()
            AutoHuLogger.headUnit("Projection session finished reason=$reason videoFrames=${video.queuedFrames}")
            // Set only after release and close, so an observer that sees true knows the resources
            // are already freed.
            isFinished = true
            listener.onSessionFinished(reason)
        }
    }

    private fun serve(link: AapConnection): String {
        while (!stopRequested) {
            // A null result (timeout or a partial message) still lets the loop send input and
            // apply signals, so those wait at most about 50 ms.
            val message = link.receive(READ_TIMEOUT_MS)
            // Only a SHUTDOWN_REQUEST makes handle return false.
            if (message != null && !handle(message)) return "phone shutdown"
            sendQueuedInput()
            applySignals()
            sendNightModeIfChanged()
        }
        return "stopped"
    }

    private fun release() {
        // Cleared first so that the microphone callback, which may still be running, finds no
        // connection.
        connection = null
        microphone.stop("session end")
        video.release()
        audioPlayers.values.forEach(PcmAudioPlayer::release)
        audioPlayers.clear()
        SteeringKeyInputBridge.detach(dispatcher)
        // Posted, so the focus release runs later on the main thread, possibly after the listener
        // has already been told.
        mainHandler.post { audioFocus.release() }
    }

    /** Returns false when the phone asked to shut down. */
    private fun handle(message: AapMessage): Boolean {
        // Order matters. The control channel is checked first, then a control-flagged
        // CHANNEL_OPEN_REQUEST on any other channel, then the input and sensor handlers.
        // Everything else is treated as media.
        when {
            message.channel == CONTROL -> return handleControl(message)
            message.isControl && message.id == Ids.CHANNEL_OPEN_REQUEST ->
                send(message.channel, Ids.CHANNEL_OPEN_RESPONSE, status(0), control = true)
            message.channel == INPUT -> handleInput(message)
            message.channel == SENSOR -> handleSensor(message)
            else -> handleMedia(message)
        }
        return true
    }

    private fun handleControl(message: AapMessage): Boolean {
        when (message.id) {
            Ids.SERVICE_DISCOVERY_REQUEST -> send(
                CONTROL,
                Ids.SERVICE_DISCOVERY_RESPONSE,
                ServiceDiscoveryResponse.build(context, profile, offerAudio)
            )
            Ids.PING_REQUEST ->
                send(CONTROL, Ids.PING_RESPONSE, ProtoWriter().varint(1, ProtoReader(message.body).varint(1) ?: 0L))
            Ids.NAVIGATION_FOCUS_REQUEST -> send(CONTROL, Ids.NAVIGATION_FOCUS_RESPONSE, ProtoWriter().varint(1, NAVIGATION_FOCUS_PROJECTED))
            Ids.AUDIO_FOCUS_REQUEST -> {
                // Gain (1) and release (4) answer gain and loss; transient and navigation requests get transient gain.
                val state = when (ProtoReader(message.body).varint(1)) {
                    1L -> 1
                    2L, 3L -> 2
                    else -> 3
                }
                send(CONTROL, Ids.AUDIO_FOCUS_RESPONSE, ProtoWriter().varint(1, state))
            }
            Ids.SHUTDOWN_REQUEST -> {
                // Sends an empty body. Returning false ends serve with "phone shutdown" before any
                // more input goes out.
                send(CONTROL, Ids.SHUTDOWN_RESPONSE, ProtoWriter())
                return false
            }
            else -> logUnhandled(message)
        }
        return true
    }

    private fun handleMedia(message: AapMessage) {
        val channel = message.channel
        when (message.id) {
            Ids.MEDIA_DATA, Ids.MEDIA_CODEC_CONFIG -> {
                play(message)
                // The ack follows play, and play can block while an audio track is full, so a full
                // buffer delays the ack that the phone waits for.
                send(channel, Ids.MEDIA_ACK, ProtoWriter().varint(1, mediaSessions[channel] ?: 0).varint(2, 1))
            }
            Ids.SETUP_REQUEST -> {
                // Replies with status SETUP_READY, max unacked MAX_UNACKED and a third field of 0.
                send(channel, Ids.SETUP_RESPONSE, ProtoWriter().varint(1, SETUP_READY).varint(2, MAX_UNACKED).varint(3, 0))
                if (channel == VIDEO) {
                    videoReady = true
                    // On the video channel, readiness is set and projected focus is sent right
                    // after the setup response.
                    sendVideoFocus(projected = true, unrequested = false)
                }
            }
            // A missing session field is stored as 0.
            Ids.START_INDICATION -> mediaSessions[channel] = (ProtoReader(message.body).varint(1) ?: 0L).toInt()
            Ids.STOP_INDICATION -> AutoHuLogger.headUnit("Projection media stopped channel=$channel")
            Ids.VIDEO_FOCUS_REQUEST -> sendVideoFocus(projected = true, unrequested = false)
            // Field 1 true starts the microphone; any other value, including a missing field,
            // stops it.
            Ids.MICROPHONE_REQUEST -> if (ProtoReader(message.body).bool(1) == true) {
                val started = microphone.start("phone")
                // Answers field 1 = 0 when the recorder started and 1 when it did not; field 2 is
                // always 0.
                send(MICROPHONE, Ids.MICROPHONE_RESPONSE, ProtoWriter().varint(1, if (started) 0 else 1).varint(2, 0))
            } else {
                microphone.stop("phone")
            }
            else -> logUnhandled(message)
        }
    }

    /** 0x0000 data starts with an 8-byte timestamp in microseconds; 0x0001 data has none. */
    private fun play(message: AapMessage) {
        val timed = message.id == Ids.MEDIA_DATA
        // For example, a 1000-byte MEDIA_DATA body yields 992 bytes of payload after its 8-byte
        // timestamp. A body shorter than 8 bytes is dropped.
        if (timed && message.body.size < 8) return
        val data = if (timed) message.body.copyOfRange(8, message.body.size) else message.body
        if (message.channel == VIDEO) {
            // ByteBuffer reads the first 8 bytes as a big-endian timestamp; codec config passes 0.
            video.submit(data, if (timed) ByteBuffer.wrap(message.body).long else 0L, isCodecConfig = !timed)
            return
        }
        // Data on channels with no known audio format is dropped without logging.
        val (sampleRate, channelCount) = ServiceDiscoveryResponse.AUDIO_FORMATS[message.channel] ?: return
        audioPlayers.getOrPut(message.channel) {
            // Only MEDIA_AUDIO plays with media usage; every other audio channel uses navigation
            // guidance usage.
            val usage = if (message.channel == AapChannels.MEDIA_AUDIO) {
                AudioAttributes.USAGE_MEDIA
            } else {
                AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
            }
            PcmAudioPlayer(sampleRate, channelCount, usage)
        }.write(data)
    }

    private fun handleInput(message: AapMessage) {
        if (message.id != Ids.BINDING_REQUEST) return logUnhandled(message)
        send(INPUT, Ids.BINDING_RESPONSE, status(0))
        // From here on, queued input is sent instead of dropped.
        dispatcher.markInputChannelReady()
    }

    private fun handleSensor(message: AapMessage) {
        if (message.id != Ids.SENSOR_START_REQUEST) return logUnhandled(message)
        // A request without a type field is ignored and gets no response.
        val type = ProtoReader(message.body).varint(1)?.toInt() ?: return
        send(SENSOR, Ids.SENSOR_START_RESPONSE, status(0))
        startedSensors += type
        when (type) {
            SENSOR_NIGHT_MODE -> {
                // Reset so the current mode is sent now, even if it equals what an earlier start
                // already sent.
                lastNightMode = null
                sendNightModeIfChanged()
            }
            SENSOR_DRIVING_STATUS ->
                send(SENSOR, Ids.SENSOR_EVENT, ProtoWriter().message(SENSOR_DRIVING_STATUS) { varint(1, DRIVING_UNRESTRICTED) })
        }
    }

    private fun sendNightModeIfChanged() {
        if (SENSOR_NIGHT_MODE !in startedSensors) return
        val night = isNight()
        // The method runs after every read, so this check limits it to one event per change, such
        // as at 19:00 in automatic mode.
        if (night == lastNightMode) return
        lastNightMode = night
        send(SENSOR, Ids.SENSOR_EVENT, ProtoWriter().message(SENSOR_NIGHT_MODE) { bool(1, night) })
        AutoHuLogger.headUnit("Projection night mode sent night=$night mode=${preferences.nightMode}")
    }

    /** "auto_time" is night from 19:00 to 07:00 local time. */
    private fun isNight(): Boolean = when (preferences.nightMode) {
        AppPreferences.NIGHT_MODE_DAY -> false
        AppPreferences.NIGHT_MODE_NIGHT -> true
        else -> Calendar.getInstance().get(Calendar.HOUR_OF_DAY).let { it >= NIGHT_FROM_HOUR || it < NIGHT_UNTIL_HOUR }
    }

    /** Input queued before the phone bound the input channel is dropped. */
    private fun sendQueuedInput() {
        // Both queues are drained before the readiness check, so input from before binding is
        // discarded rather than replayed later.
        val touches = dispatcher.drainTouchEvents()
        val keys = dispatcher.drainKeyEvents()
        if (!dispatcher.isInputChannelReady()) {
            if (touches.isNotEmpty() || keys.isNotEmpty()) {
                AutoHuLogger.headUnit("Projection input dropped before binding touches=${touches.size} keys=${keys.size}")
            }
            return
        }
        touches.forEach { touch ->
            send(INPUT, Ids.INPUT_EVENT, ProtoWriter().varint(1, touch.timestampNanos).message(3) {
                touch.pointers.forEach { pointer ->
                    message(1) {
                        varint(1, pointer.x)
                        varint(2, pointer.y)
                        varint(3, pointer.pointerId)
                    }
                }
                varint(2, touch.actionIndex)
                varint(3, touch.action)
            })
        }
        keys.forEach { key ->
            send(INPUT, Ids.INPUT_EVENT, ProtoWriter().varint(1, key.timestampNanos).message(4) {
                message(1) {
                    varint(1, key.keyCode)
                    bool(2, key.isDown)
                    varint(3, key.metaState)
                    bool(4, key.longPress)
                }
            })
        }
    }

    /**
     * Requests wait until video is set up. A detached surface gives the screen back to native UI
     * and drops the codec; a recovered one makes the codec again for the new surface.
     */
    private fun applySignals() {
        if (!videoReady) return
        if (signals.consumeVideoFocusNativeRequest()) {
            // The decoder is released before the native-focus message goes out.
            video.release()
            sendVideoFocus(projected = false, unrequested = true)
        }
        if (signals.consumeUiConfigRefreshRequest()) video.refresh()
        // Recovery sends projected focus marked unrequested, as the native-focus case does.
        if (signals.consumeVideoRecoveryRequest()) sendVideoFocus(projected = true, unrequested = true)
    }

    private fun sendVideoFocus(projected: Boolean, unrequested: Boolean) {
        val mode = if (projected) VIDEO_FOCUS_PROJECTED else VIDEO_FOCUS_NATIVE
        send(VIDEO, Ids.VIDEO_FOCUS_INDICATION, ProtoWriter().varint(1, mode).bool(2, unrequested))
        AutoHuLogger.headUnit("Projection video focus sent projected=$projected unrequested=$unrequested")
    }

    /** Runs on the recorder's thread; frames after the session ended are dropped. */
    private fun sendMicrophoneFrame(pcm: ByteArray) {
        // Microsecond timestamp from the boot clock, written big-endian ahead of the PCM.
        val timestampUs = SystemClock.elapsedRealtimeNanos() / 1000
        val body = ByteBuffer.allocate(8 + pcm.size).putLong(timestampUs).put(pcm).array()
        // Reads connection directly because this runs off the session thread; after release the
        // frame is dropped.
        connection?.send(MICROPHONE, Ids.MEDIA_DATA, body)
    }

    private fun send(channel: Int, id: Int, body: ProtoWriter, control: Boolean = false) =
        send(channel, id, body.toByteArray(), control)

    private fun send(channel: Int, id: Int, body: ByteArray, control: Boolean = false) {
        // A negative result from the transport is ignored here.
        connection?.send(channel, id, body, control)
    }

    private fun status(value: Int) = ProtoWriter().varint(1, value)

    private fun logUnhandled(message: AapMessage) {
        AutoHuLogger.headUnit("Projection message not handled channel=${message.channel} id=0x${Integer.toHexString(message.id)}")
    }

    private companion object {
        /**
         * Bounds how long stop and queued input wait, since the loop acts only between reads.
         */
        const val READ_TIMEOUT_MS = 50
        const val NAVIGATION_FOCUS_PROJECTED = 2
        const val VIDEO_FOCUS_PROJECTED = 1
        const val VIDEO_FOCUS_NATIVE = 2
        const val SETUP_READY = 2
        const val MAX_UNACKED = 1
        const val DRIVING_UNRESTRICTED = 0
        const val NIGHT_FROM_HOUR = 19
        const val NIGHT_UNTIL_HOUR = 7
    }
}
