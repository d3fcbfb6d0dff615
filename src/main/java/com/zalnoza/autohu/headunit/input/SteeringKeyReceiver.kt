/*
 * Receives broadcasts from steering-wheel and head-unit key sources and turns them into Android
 * Auto key input. onReceive reads any attached KeyEvent and maps known vendor actions to a key
 * code. It records both in SteeringKeyDiagnostics, then hands them to routeUsableBroadcast. A
 * routable KeyEvent goes to SteeringKeyInputBridge as a key. Otherwise, only actions with a fixed
 * mapping are sent as a click. Other mapped codes are recorded but never routed.
 */
package com.zalnoza.autohu.headunit.input

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

class SteeringKeyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action.orEmpty()
        val keyEvent = readKeyEvent(intent)
        // The mapping runs for every action, including ones that are never routed, so diagnostics
        // see the vendor code too.
        val keyCode = interpretProprietaryKeyCode(action, intent)
        SteeringKeyDiagnostics.recordBroadcast(intent, keyEvent, keyCode)
        routeUsableBroadcast(action, keyEvent, keyCode)
    }

    private fun readKeyEvent(intent: Intent): KeyEvent? {
        return intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
    }

    /**
     * Returns null for unlisted actions, for extras that are missing or equal to UNKNOWN, and for
     * a zero nwd byte. A nonzero nwd byte is offset by 1000, so byte 5 becomes 1005.
     */
    private fun interpretProprietaryKeyCode(action: String, intent: Intent): Int? {
        return when (action) {
            "IKeyClick.KEY_CLICK" -> intent.getIntExtra("CLICK_KEY", UNKNOWN).takeIfKnown()
            "com.nwd.action.ACTION_KEY_VALUE" ->
                intent.getByteExtra("extra_key_value", 0).toInt().takeIf { it != 0 }?.plus(1000)
            "android.intent.action.C3_HARDKEY" ->
                intent.getIntExtra("android.intent.extra.c3_hardkey_keycode", UNKNOWN).takeIfKnown()
            "com.winca.service.Setting.KEY_ACTION" ->
                intent.getIntExtra("com.winca.service.Setting.KEY_ACTION_EXTRA", UNKNOWN)
                    .takeIfKnown()
            "com.microntek.irkeyDown",
            "com.microntek.irkeyUp" ->
                intent.getIntExtra("keyCode", UNKNOWN).takeIfKnown()
            "com.eryanet.media.play" -> KeyEvent.KEYCODE_MEDIA_PLAY
            "com.eryanet.media.pause" -> KeyEvent.KEYCODE_MEDIA_PAUSE
            "com.eryanet.media.playorpause" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            "com.eryanet.music.next" -> KeyEvent.KEYCODE_MEDIA_NEXT
            "com.eryanet.music.prev" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            "com.bz.action.phone.pickup" -> KeyEvent.KEYCODE_CALL
            "com.bz.action.phone.hangup" -> KeyEvent.KEYCODE_ENDCALL
            else -> null
        }
    }

    private fun routeUsableBroadcast(action: String, keyEvent: KeyEvent?, interpretedKeyCode: Int?) {
        // An attached KeyEvent takes priority. If its code is routable, the key is routed as an
        // event and the interpreted code is ignored.
        if (keyEvent != null && keyEvent.keyCode.isRoutableAndroidAutoKey()) {
            SteeringKeyInputBridge.routeBroadcastKey(action, keyEvent)
            return
        }

        // Only actions with a fixed key mapping are routed as clicks.
        val keyCode = when (action) {
            "com.eryanet.media.playorpause",
            "com.eryanet.media.play",
            "com.eryanet.media.pause",
            "com.bz.action.phone.hangup",
            "com.eryanet.music.next",
            "com.eryanet.music.prev",
            "com.bz.action.phone.pickup" -> interpretedKeyCode
            else -> null
        } ?: return
        if (!keyCode.isRoutableAndroidAutoKey()) return
        SteeringKeyInputBridge.routeBroadcastClick(action, keyCode)
    }

    /**
     * Because UNKNOWN is the getIntExtra default, an extra whose real value is -1 is treated the
     * same as a missing one.
     */
    private fun Int.takeIfKnown(): Int? = takeIf { it != UNKNOWN }

    private fun Int.isRoutableAndroidAutoKey(): Boolean = this in ROUTABLE_KEYCODES

    companion object {
        private const val UNKNOWN = -1

        /** The key codes Android Auto accepts; the input channel offers the same ones. */
        val ROUTABLE_KEYCODES = listOf(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_CALL,
            KeyEvent.KEYCODE_ENDCALL,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_VOICE_ASSIST,
            KeyEvent.KEYCODE_SEARCH
        )
    }
}
