/*
 * Records the outcome of one version-request write and whether a response followed.
 */
package com.zalnoza.autohu.headunit.session

data class AapVersionAttempt(
    val writtenBytes: Int,
    val expectedBytes: Int,
    val responseObserved: Boolean
)
