/*
 * Passes a receiver, filter and flags straight to the ProjectionActivity's registerReceiver and
 * returns its result, with the unspecified-flag lint check suppressed.
 */
package com.zalnoza.autohu.ui.main

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import com.zalnoza.autohu.ui.projection.ProjectionActivity

internal object ReceiverRegistration {
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun register(
        activity: ProjectionActivity,
        receiver: BroadcastReceiver?,
        filter: IntentFilter?,
        flags: Int
    ): Intent? {
        return activity.registerReceiver(receiver, filter, flags)
    }
}
