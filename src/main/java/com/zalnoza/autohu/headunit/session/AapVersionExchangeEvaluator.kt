/*
 * Judges a list of version-exchange attempts, checking the write failure before the missing
 * response.
 */
package com.zalnoza.autohu.headunit.session

object AapVersionExchangeEvaluator {
    /**
     * Each check looks across all attempts independently. Attempts (10 of 10 written, no response)
     * and (8 of 10, response) give Success. An empty list gives AAP_VERSION_WRITE_FAILED.
     */
    fun evaluate(attempts: List<AapVersionAttempt>): AapVersionExchangeOutcome {
        if (attempts.none { it.writtenBytes == it.expectedBytes }) {
            return AapVersionExchangeOutcome.Failed(AapVersionFailureCode.AAP_VERSION_WRITE_FAILED)
        }
        if (attempts.none(AapVersionAttempt::responseObserved)) {
            return AapVersionExchangeOutcome.Failed(AapVersionFailureCode.AAP_VERSION_NOT_OBSERVED)
        }
        return AapVersionExchangeOutcome.Success
    }
}
