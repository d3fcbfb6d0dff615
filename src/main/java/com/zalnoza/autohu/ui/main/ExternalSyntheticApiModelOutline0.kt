package com.zalnoza.autohu.ui.main

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import com.zalnoza.autohu.ui.projection.ProjectionActivity

internal object ExternalSyntheticApiModelOutline0 {
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun register(
        _this: ProjectionActivity,
        receiver: BroadcastReceiver?,
        filter: IntentFilter?,
        flags: Int
    ): Intent? {
        // Registers with explicit flags; the lint warning about missing flags is suppressed
        // because the caller passes them.
        return _this.registerReceiver(receiver, filter, flags)
    }
}
