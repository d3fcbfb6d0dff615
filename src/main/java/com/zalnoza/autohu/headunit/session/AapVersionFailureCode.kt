package com.zalnoza.autohu.headunit.session

/**
 * Reason codes for a failed AAP version exchange.
 *
 * * [AAP_VERSION_WRITE_FAILED] means no attempt wrote the full expected number of bytes.
 * * [AAP_VERSION_NOT_OBSERVED] means at least one attempt wrote the full request but no
 *   version response was observed.
 */
enum class AapVersionFailureCode {
    /**
     * Only WRITE_FAILED is reported while no attempt wrote fully, even if a response was observed.
     */
    AAP_VERSION_WRITE_FAILED,
    AAP_VERSION_NOT_OBSERVED
}
