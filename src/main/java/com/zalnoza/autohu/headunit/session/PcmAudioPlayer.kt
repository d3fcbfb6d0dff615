package com.zalnoza.autohu.headunit.session

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.zalnoza.autohu.logging.AutoHuLogger

/**
 * Plays one audio channel's 16-bit PCM in that channel's format. A track that cannot be made is
 * logged and the channel's data dropped.
 */
class PcmAudioPlayer(sampleRate: Int, channelCount: Int, usage: Int) {
    /**
     * Built and started at construction; null if any step threw.
     */
    private val track: AudioTrack? = try {
        // Any count other than 2 plays as mono.
        val channelMask = if (channelCount == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        // A negative error result becomes 4096 through coerceAtLeast, so the buffer is then 8192
        // bytes.
        val minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            // Twice the minimum absorbs the phone's bursts without a long delay.
            .setBufferSizeInBytes(minBuffer.coerceAtLeast(MIN_BUFFER_BYTES) * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play() }
    } catch (error: Exception) {
        AutoHuLogger.headUnit("Audio track unavailable rate=$sampleRate channels=$channelCount: ${error.message}")
        null
    }

    /** Blocks while the track's buffer is full, which paces the phone's stream. */
    fun write(pcm: ByteArray) {
        // Without a track the data is dropped without notice.
        track?.write(pcm, 0, pcm.size)
    }

    fun release() {
        // runCatching swallows a failure in stop or release.
        track?.runCatching {
            stop()
            release()
        }
    }

    private companion object {
        const val MIN_BUFFER_BYTES = 4096
    }
}
