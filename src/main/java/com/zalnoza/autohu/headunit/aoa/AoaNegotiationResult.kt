/*
 * Outcome of AoaNegotiationController.attempt: Attempted once START_ACCESSORY returns a
 * non-negative result, Failed with a reason, or one of the early permission and no-device exits.
 */
package com.zalnoza.autohu.headunit.aoa

sealed class AoaNegotiationResult {
    data class Attempted(
        val protocol: Int,
        val startResult: Int,
        val profileLabel: String,
        val message: String,
    ) : AoaNegotiationResult()

    data class Failed(val reason: String) : AoaNegotiationResult()

    object PermissionMissing : AoaNegotiationResult()

    object UsbNotAvailable : AoaNegotiationResult()

    object NotAttempted : AoaNegotiationResult()
}
