/*
 * Possible results of a session handshake: two fixed states, plus Completed and Failed, which
 * carry text.
 */
package com.zalnoza.autohu.headunit.session

sealed class SessionHandshakeResult {
    data class Completed(
        val message: String
    ) : SessionHandshakeResult()

    object PermissionMissing : SessionHandshakeResult()

    object NotAccessoryMode : SessionHandshakeResult()

    data class Failed(
        val reason: String,
        /** Failure reason key; "UNSPECIFIED" when none is given. */
        val code: String = "UNSPECIFIED"
    ) : SessionHandshakeResult()
}
