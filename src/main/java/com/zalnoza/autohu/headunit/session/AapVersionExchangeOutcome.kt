/*
 * Result of a version exchange: a single Success, or Failed with a reason code.
 */
package com.zalnoza.autohu.headunit.session

sealed class AapVersionExchangeOutcome {
    object Success : AapVersionExchangeOutcome()

    data class Failed(
        val code: AapVersionFailureCode
    ) : AapVersionExchangeOutcome()
}
