/*
 * Closes projection only when the detached device name equals a non-null active device name.
 */
package com.zalnoza.autohu.ui.projection

object ProjectionDetachPolicy {

    fun shouldClose(activeDeviceName: String?, detachedDeviceName: String?): Boolean {
        return activeDeviceName != null && detachedDeviceName == activeDeviceName
    }
}
