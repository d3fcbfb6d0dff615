/*
 * Captures mono 16-bit PCM from the microphone at 16 kHz on its own audio-priority thread and
 * passes each chunk it reads to a callback. start launches a worker thread. The worker takes the
 * first audio source, in a preference-driven order, that yields an initialized AudioRecord. It
 * then attaches whichever noise suppression, gain control and echo cancellation effects the device
 * offers, and loops reading 640-byte chunks. The running flag, the current record and the effect
 * list are shared between the worker and whatever thread calls stop, and either side tears down
 * through releaseRecord.
 */
package com.zalnoza.autohu.headunit.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import com.zalnoza.autohu.logging.AutoHuLogger
import com.zalnoza.autohu.preferences.AppPreferences
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * onPcmFrame runs on the worker thread once per successful read, and each call receives a new
 * array.
 */
class PcmMicUplinkRecorder(
    private val context: Context,
    private val onPcmFrame: (ByteArray) -> Unit
) {
    /**
     * Keeps to one worker at a time: start sets it, and stop or the exiting worker of the current
     * session clears it.
     */
    private val running = AtomicBoolean(false)
    /**
     * Counts the chunks passed to onPcmFrame in the current session; it is reset on each start and
     * reported in the stop logs.
     */
    private val deliveredFrames = AtomicInteger(0)
    /**
     * Incremented on each start that launches a worker; each worker keeps its own value to tell
     * whether it is still the latest session.
     */
    private val sessions = AtomicInteger(0)

    @Volatile
    private var audioRecord: AudioRecord? = null

    @Volatile
    private var worker: Thread? = null

    /**
     * Effects attached to the current record's audio session, kept so releaseRecord can free them.
     */
    private val activeEffects = Collections.synchronizedList(mutableListOf<AudioEffect>())

    /**
     * Returns false only when the microphone permission is missing. True means a worker is running
     * or starting, not that recording works, because buffer and source failures surface later on
     * the worker.
     */
    fun start(reason: String): Boolean {
        if (!hasRecordAudioPermission()) {
            AutoHuLogger.headUnit("MicUplink start blocked reason=$reason permission=false")
            return false
        }

        // A second start while running keeps the existing worker, which goes on logging under its
        // original reason.
        if (!running.compareAndSet(false, true)) {
            AutoHuLogger.headUnit("MicUplink already running reason=$reason")
            return true
        }

        deliveredFrames.set(0)
        val session = sessions.incrementAndGet()
        worker = Thread {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                recordLoop(reason)
            } catch (t: Throwable) {
                AutoHuLogger.headUnit("MicUplink failed reason=$reason error=${t.message ?: t.javaClass.simpleName}")
            } finally {
                // Runs on every exit path, including early returns when no buffer size or no
                // source works, so running is reset and a later start can succeed. A worker that
                // ends after a newer start leaves that session's record and flag alone.
                if (sessions.get() == session) {
                    releaseRecord()
                    running.set(false)
                }
                AutoHuLogger.headUnit("MicUplink stopped reason=$reason frames=${deliveredFrames.get()}")
            }
        }.apply {
            name = "AutoHU-MicUplink"
            start()
        }

        AutoHuLogger.headUnit("MicUplink starting reason=$reason")
        return true
    }

    fun stop(reason: String) {
        // getAndSet means only the first of several overlapping stop calls does anything.
        if (!running.getAndSet(false)) return

        AutoHuLogger.headUnit("MicUplink stopping reason=$reason frames=${deliveredFrames.get()}")
        releaseRecord()
        // The interrupt ends the read loop at its next check; the thread is not joined, so stop
        // returns before the worker exits.
        worker?.interrupt()
        worker = null
    }

    private fun recordLoop(reason: String) {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        if (minBuffer <= 0) {
            AutoHuLogger.headUnit("MicUplink cannot start reason=$reason minBuffer=$minBuffer")
            return
        }

        // Example: a minimum of 1280 bytes gives max(2560, 2560) = 2560, while a minimum of 1600
        // gives 3200.
        val bufferSize = max(minBuffer * 2, FRAME_BYTES * 4)
        val sources = sourceOrder()
        // Use the first source in preference order that initializes successfully
        val record = sources
            .firstNotNullOfOrNull { source -> createAudioRecord(source, bufferSize) }
        if (record == null) {
            AutoHuLogger.headUnit("MicUplink cannot create AudioRecord reason=$reason buffer=$bufferSize")
            return
        }
        // Stored before recording starts so that stop, called from another thread, can find and
        // release it.
        audioRecord = record
        val effects = enableEffects(record.audioSessionId)

        AutoHuLogger.headUnit(
            "MicUplink started reason=$reason mode=${AppPreferences(context).micInputMode} sources=${sources.joinToString { audioSourceName(it) }} buffer=$bufferSize session=${record.audioSessionId} effects=$effects"
        )

        // 640 bytes is 320 16-bit mono samples, which is 20 ms at 16 kHz.
        val buffer = ByteArray(FRAME_BYTES)
        record.startRecording()
        // The loop ends only when stop clears running or the thread is interrupted; a negative
        // read is logged and the loop carries on.
        while (running.get() && !Thread.currentThread().isInterrupted) {
            val read = record.read(buffer, 0, buffer.size)
            if (read <= 0) {
                if (read < 0) AutoHuLogger.headUnit("MicUplink read returned=$read")
                continue
            }

            // The read buffer is reused, so each callback gets its own copy, and a short read is
            // trimmed to the bytes actually read.
            val payload = if (read == buffer.size) buffer.copyOf() else buffer.copyOf(read)
            onPcmFrame(payload)

            val frames = deliveredFrames.incrementAndGet()
            // Logs frames 1 to 4 and then every hundredth frame, such as 100 and 200.
            if (frames <= 4 || frames % 100 == 0) {
                AutoHuLogger.headUnit("MicUplink captured frames=$frames bytes=$read")
            }
        }
    }

    private fun createAudioRecord(source: Int, bufferSize: Int): AudioRecord? {
        // Checked again for each candidate, so without the permission every source yields null.
        if (!hasRecordAudioPermission()) return null

        return try {
            val candidate = AudioRecord(source, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize)
            // A record that fails to initialize is released here, so only a usable record leaves
            // this method; constructor exceptions also become null so the caller moves on to the
            // next source.
            if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                candidate
            } else {
                candidate.release()
                null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Read from preferences on each call; any unrecognized mode falls back to trying all three
     * sources, starting with voice communication.
     */
    private fun sourceOrder(): List<Int> {
        return when (AppPreferences(context).micInputMode) {
            "voice_communication" -> listOf(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.MIC
            )
            "voice_recognition" -> listOf(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC
            )
            "raw_mic" -> listOf(
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            )
            else -> listOf(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC
            )
        }
    }

    private fun audioSourceName(source: Int): String {
        return when (source) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
            MediaRecorder.AudioSource.MIC -> "MIC"
            else -> "SOURCE_$source"
        }
    }

    /**
     * Each effect has its own try, so one failing effect does not block the others. The result
     * reports the state read back after enabling, for example "NS=true, AGC=true", or "none" when
     * nothing was attached.
     */
    private fun enableEffects(audioSessionId: Int): String {
        val enabled = mutableListOf<String>()

        try {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(audioSessionId)?.let { effect ->
                    effect.enabled = true
                    enabled += "NS=${effect.enabled}"
                    activeEffects += effect
                }
            }
        } catch (_: Throwable) {
        }

        try {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl.create(audioSessionId)?.let { effect ->
                    effect.enabled = true
                    enabled += "AGC=${effect.enabled}"
                    activeEffects += effect
                }
            }
        } catch (_: Throwable) {
        }

        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(audioSessionId)?.let { effect ->
                    effect.enabled = true
                    enabled += "AEC=${effect.enabled}"
                    activeEffects += effect
                }
            }
        } catch (_: Throwable) {
        }

        return enabled.joinToString().ifBlank { "none" }
    }

    /**
     * Called by both stop and the exiting worker. Because audioRecord is cleared before stopping,
     * a second call finds it null and leaves the record alone. Effects are released first, then
     * the record is stopped and released, and each step's exception is ignored.
     */
    private fun releaseRecord() {
        // Iterating a synchronized list requires holding its lock explicitly.
        synchronized(activeEffects) {
            activeEffects.forEach { it.runCatching { release() } }
            activeEffects.clear()
        }

        audioRecord?.let { record ->
            audioRecord = null
            try {
                record.stop()
            } catch (_: Throwable) {
            }
            try {
                record.release()
            } catch (_: Throwable) {
            }
        }
    }

    private fun hasRecordAudioPermission(): Boolean {
        return context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /**
         * The only public constant; at 16-bit mono it amounts to 32000 bytes per second.
         */
        const val SAMPLE_RATE = 16_000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val FRAME_BYTES = 640
    }
}
