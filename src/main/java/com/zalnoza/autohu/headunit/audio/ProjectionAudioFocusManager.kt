/*
 * Holds music-stream audio focus and owns a single MediaSession that forwards hardware
 * media-button presses to SteeringKeyInputBridge. activate requests focus on every call but
 * creates the session only once. release deactivates and drops the session and abandons focus,
 * after which activate builds a fresh session. Focus changes are only logged, not acted on.
 */
package com.zalnoza.autohu.headunit.audio

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import android.view.KeyEvent
import com.zalnoza.autohu.headunit.input.SteeringKeyInputBridge
import com.zalnoza.autohu.logging.AutoHuLogger

class ProjectionAudioFocusManager(context: Context) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The same listener instance is passed to abandonAudioFocus, which pairs the abandon with this
     * request.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        AutoHuLogger.headUnit("AudioFocus change=$change")
    }

    private var mediaSession: MediaSession? = null

    fun activate() {
        requestFocus()
        if (mediaSession != null) return

        val session = MediaSession(appContext, "AutoHUProjection")
        session.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                // An intent with no key event is reported as unhandled.
                val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    ?: return false
                val handled = SteeringKeyInputBridge.routeActivityKey("MediaSession", event)
                AutoHuLogger.headUnit(
                    "MediaSession key routed=$handled key=${KeyEvent.keyCodeToString(event.keyCode)} action=${event.action}"
                )
                // The bridge's result is reported as is, so keys it does not route count as
                // unhandled.
                return handled
            }
        })
        // The session has to be active to receive media-button events.
        session.isActive = true
        mediaSession = session
        AutoHuLogger.headUnit("MediaSession activated")
    }

    fun release() {
        // Failures here are swallowed so the reference is still cleared and focus is still
        // abandoned.
        runCatching {
            mediaSession?.isActive = false
            mediaSession?.release()
        }
        mediaSession = null
        runCatching { audioManager.abandonAudioFocus(focusListener) }
        AutoHuLogger.headUnit("MediaSession/audio focus released")
    }

    private fun requestFocus() {
        try {
            val result = audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            AutoHuLogger.headUnit("AudioFocus request result=$result")
        } catch (t: Throwable) {
            AutoHuLogger.headUnit("AudioFocus request failed=${t.message ?: t.javaClass.simpleName}")
        }
    }
}
