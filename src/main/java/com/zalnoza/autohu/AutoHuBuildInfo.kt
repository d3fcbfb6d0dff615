/*
 * Supplies the fixed build label written to the startup log.
 */
package com.zalnoza.autohu

object AutoHuBuildInfo {
    val LABEL: String
        get() = "0.1.45-lite-default"
}
