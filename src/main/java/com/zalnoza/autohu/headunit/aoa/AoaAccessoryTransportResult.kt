/*
 * Sealed outcome of opening an accessory-mode transport: ready with a message, wrong mode, missing
 * permission, or failure with a reason.
 */
package com.zalnoza.autohu.headunit.aoa

sealed class AoaAccessoryTransportResult {
    data class Ready(val message: String) : AoaAccessoryTransportResult()

    object NotAccessoryMode : AoaAccessoryTransportResult()

    object PermissionMissing : AoaAccessoryTransportResult()

    data class Failed(val reason: String) : AoaAccessoryTransportResult()
}
