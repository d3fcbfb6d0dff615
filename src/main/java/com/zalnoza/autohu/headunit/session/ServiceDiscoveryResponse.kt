package com.zalnoza.autohu.headunit.session

import android.content.Context
import com.zalnoza.autohu.R
import com.zalnoza.autohu.headunit.audio.PcmMicUplinkRecorder
import com.zalnoza.autohu.headunit.input.SteeringKeyReceiver
import com.zalnoza.autohu.headunit.video.ProjectionDisplayProfile
import java.util.Properties

/**
 * The SERVICE_DISCOVERY_RESPONSE body: the channels the head unit offers, described from the
 * display profile, and its identity from res/raw/autohu_headunit (key=value lines).
 */
object ServiceDiscoveryResponse {
    const val SENSOR_NIGHT_MODE = 10
    const val SENSOR_DRIVING_STATUS = 13

    /**
     * Sample rate and channel count of each audio channel; all are 16-bit PCM.
     */
    val AUDIO_FORMATS = mapOf(
        AapChannels.MEDIA_AUDIO to (48_000 to 2),
        AapChannels.SPEECH_AUDIO to (16_000 to 1)
    )

    /** Response field numbers of the identity keys. */
    private val IDENTITY_FIELDS = listOf(
        2 to "head_unit_name",
        3 to "car_model",
        4 to "car_year",
        7 to "manufacturer",
        8 to "model",
        9 to "sw_build",
        10 to "sw_version"
    )

    private const val STREAM_AUDIO = 1
    private const val STREAM_VIDEO = 3
    private const val AUDIO_TYPE_SPEECH = 1
    private const val AUDIO_TYPE_MEDIA = 3
    private const val VIDEO_FPS_30 = 1

    /** ChannelDescriptor field numbers of the service kinds. */
    private const val SENSOR_CHANNEL = 2
    private const val AV_CHANNEL = 3
    private const val INPUT_CHANNEL = 4
    private const val AV_INPUT_CHANNEL = 5

    /**
     * The media and speech audio channels are left out when [offerAudio] is false, so the phone
     * keeps its own (Bluetooth) audio.
     */
    fun build(context: Context, profile: ProjectionDisplayProfile, offerAudio: Boolean): ByteArray {
        val identity = Properties()
        // use closes the stream. A key missing from the file just leaves its field out below.
        context.resources.openRawResource(R.raw.autohu_headunit).use { identity.load(it) }
        return ProtoWriter().apply {
            // Channels go into the response in call order.
            channel(AapChannels.VIDEO, AV_CHANNEL) {
                varint(1, STREAM_VIDEO)
                message(4) {
                    varint(1, profile.resolutionType)
                    varint(2, VIDEO_FPS_30)
                    varint(3, profile.marginWidth)
                    varint(4, profile.marginHeight)
                    varint(5, profile.densityDpi)
                }
                bool(5, true)
            }
            channel(AapChannels.INPUT, INPUT_CHANNEL) {
                // One repeated field-1 entry for each routable keycode.
                SteeringKeyReceiver.ROUTABLE_KEYCODES.forEach { varint(1, it) }
                message(2) {
                    varint(1, profile.touchWidth)
                    varint(2, profile.touchHeight)
                }
            }
            channel(AapChannels.SENSOR, SENSOR_CHANNEL) {
                // Each sensor is its own repeated field-1 entry.
                message(1) { varint(1, SENSOR_NIGHT_MODE) }
                message(1) { varint(1, SENSOR_DRIVING_STATUS) }
            }
            channel(AapChannels.MICROPHONE, AV_INPUT_CHANNEL) {
                varint(1, STREAM_AUDIO)
                // The microphone is mono at the recorder's rate; here the audio config is field 2,
                // while audioChannel puts it in field 3.
                audioConfig(2, PcmMicUplinkRecorder.SAMPLE_RATE, 1)
            }
            if (offerAudio) {
                audioChannel(AapChannels.MEDIA_AUDIO, AUDIO_TYPE_MEDIA)
                audioChannel(AapChannels.SPEECH_AUDIO, AUDIO_TYPE_SPEECH)
            }
            // Values are trimmed and written in IDENTITY_FIELDS order; keys absent from the file
            // are skipped.
            IDENTITY_FIELDS.forEach { (field, key) -> identity.getProperty(key)?.let { string(field, it.trim()) } }
        }.toByteArray()
    }

    /**
     * A ChannelDescriptor (response field 1): the channel id and one service description.
     */
    private fun ProtoWriter.channel(id: Int, serviceField: Int, service: ProtoWriter.() -> Unit) {
        message(1) {
            varint(1, id)
            message(serviceField, service)
        }
    }

    private fun ProtoWriter.audioChannel(id: Int, audioType: Int) {
        // getValue throws for an id without an AUDIO_FORMATS entry, so only media and speech
        // channels can be passed.
        val (sampleRate, channelCount) = AUDIO_FORMATS.getValue(id)
        channel(id, AV_CHANNEL) {
            varint(1, STREAM_AUDIO)
            varint(2, audioType)
            audioConfig(3, sampleRate, channelCount)
        }
    }

    private fun ProtoWriter.audioConfig(field: Int, sampleRate: Int, channelCount: Int) {
        message(field) {
            varint(1, sampleRate)
            // 16 bits per sample, for every channel.
            varint(2, 16)
            varint(3, channelCount)
        }
    }
}
