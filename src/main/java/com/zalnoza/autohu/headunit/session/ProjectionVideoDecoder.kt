package com.zalnoza.autohu.headunit.session

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.zalnoza.autohu.headunit.video.ProjectionDisplayProfile
import com.zalnoza.autohu.headunit.video.VideoFramePacer
import com.zalnoza.autohu.logging.AutoHuLogger

/**
 * Synchronous H.264 (Annex-B) decoder of the projected video, rendering to the surface [surface]
 * gives when the codec is made (its own buffers while there is none). The last codec config is kept,
 * so a codec made again for a new surface starts from it. A codec that fails is logged and dropped
 * until the next [refresh]; the session goes on without picture.
 */
class ProjectionVideoDecoder(
    private val profile: ProjectionDisplayProfile,
    private val surface: () -> Surface?
) {
    private val pacer = VideoFramePacer(SOURCE_FPS, profile.presentationFps)
    private val outputInfo = MediaCodec.BufferInfo()
    private var codec: MediaCodec? = null
    private var codecConfig: ByteArray? = null
    private var failed = false

    /** Frames, not counting codec config, handed to a codec so far. */
    @Volatile
    var queuedFrames = 0
        private set

    fun submit(data: ByteArray, presentationUs: Long, isCodecConfig: Boolean) {
        // Kept before the failed check, so a refresh after a failure still has the latest config
        // to replay.
        if (isCodecConfig) codecConfig = data
        if (failed) return
        try {
            // True only when this call makes the codec, which tells a config just fed by open()
            // apart from one that still needs queuing.
            val opened = codec == null
            val current = codec ?: open()
            // A codec made just now was already fed the kept config, which this message may be.
            val alreadyQueued = opened && isCodecConfig
            // Only frames that fit are counted; codec config never is.
            if (!alreadyQueued && queue(current, data, presentationUs, isCodecConfig) && !isCodecConfig) queuedFrames++
            drain(current)
        } catch (error: Exception) {
            AutoHuLogger.headUnit("Video decoder failed; frames are dropped until refresh: ${error.message ?: error.javaClass.simpleName}")
            // Set before release so later submits return at once until refresh clears it.
            failed = true
            release()
        }
    }

    /**
     * Makes the codec again for the surface there is now, fed with the kept codec config.
     */
    fun refresh() {
        // Releasing first leaves codec null, so the submit below goes through open() and picks up
        // the surface there is now.
        release()
        failed = false
        pacer.reset()
        // With codec null this makes the codec, and open() feeds the config; alreadyQueued then
        // keeps it from being queued a second time.
        codecConfig?.let { submit(it, 0, isCodecConfig = true) }
    }

    fun release() {
        val current = codec ?: return
        // Cleared before stop, so a codec that throws on stop or release is never used again.
        codec = null
        runCatching { current.stop() }
        runCatching { current.release() }
    }

    private fun open(): MediaCodec {
        // An invalid surface counts as none, and the codec decodes into its own buffers.
        val target = surface()?.takeIf { it.isValid }
        val created = MediaCodec.createDecoderByType(MIME_AVC)
        // Stored before configure and start, so if either throws, release() in submit's catch
        // still frees it.
        codec = created
        created.configure(MediaFormat.createVideoFormat(MIME_AVC, profile.videoWidth, profile.videoHeight), target, null, 0)
        created.start()
        AutoHuLogger.headUnit("Video decoder started ${profile.videoWidth}x${profile.videoHeight} surface=${target != null}")
        // A fresh codec needs the stream's codec config before any frame.
        codecConfig?.let { queue(created, it, 0, isCodecConfig = true) }
        return created
    }

    /**
     * Returns false when the frame was dropped: no input buffer in time, or one too small, which
     * goes back to the codec empty.
     */
    private fun queue(codec: MediaCodec, data: ByteArray, presentationUs: Long, isCodecConfig: Boolean): Boolean {
        val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
        if (index < 0) {
            AutoHuLogger.headUnit("Video decoder input busy; frame dropped bytes=${data.size}")
            return false
        }
        val buffer = checkNotNull(codec.getInputBuffer(index))
        buffer.clear()
        val fits = data.size <= buffer.remaining()
        if (fits) buffer.put(data) else AutoHuLogger.headUnit("Video frame larger than input buffer dropped bytes=${data.size}")
        val flags = if (isCodecConfig) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
        // A frame that does not fit is queued with size 0, so the input buffer still goes back to
        // the codec.
        codec.queueInputBuffer(index, 0, if (fits) data.size else 0, presentationUs, flags)
        return fits
    }

    private fun drain(codec: MediaCodec) {
        while (true) {
            // A timeout of 0 never blocks; the loop ends on the first negative index other than a
            // format change.
            val index = codec.dequeueOutputBuffer(outputInfo, 0)
            when {
                // Every output buffer is released, but only those the pacer picks are rendered,
                // which moves the SOURCE_FPS stream to the profile's presentationFps.
                index >= 0 -> codec.releaseOutputBuffer(index, pacer.shouldPresent())
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                else -> return
            }
        }
    }

    private companion object {
        const val MIME_AVC = "video/avc"
        const val SOURCE_FPS = 30
        /**
         * Waits at most 10 ms for an input buffer before the frame is dropped.
         */
        const val INPUT_TIMEOUT_US = 10_000L
    }
}
