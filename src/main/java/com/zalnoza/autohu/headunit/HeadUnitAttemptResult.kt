/*
 * Records one attempt's outcome; the timestamp defaults to the creation time in epoch
 * milliseconds.
 */
package com.zalnoza.autohu.headunit

data class HeadUnitAttemptResult(
    val success: Boolean,
    val title: String,
    val detail: String,
    val timestampMillis: Long = System.currentTimeMillis()
)
