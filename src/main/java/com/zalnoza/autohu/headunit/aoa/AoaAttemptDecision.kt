/*
 * Tells whether an accessory-start attempt is fresh or should wait for the device to re-enumerate.
 */
package com.zalnoza.autohu.headunit.aoa

enum class AoaAttemptDecision {
    FIRST_ATTEMPT,
    WAIT_FOR_REENUMERATION,
}
