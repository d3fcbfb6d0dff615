package com.zalnoza.autohu.ui

import android.app.Activity
import android.view.View
import android.widget.TextView

/** Looks up an activity's views by id for assertions. */
class ActivityViews(private val activity: Activity) {
    /**
     * !! makes a missing id fail at the lookup rather than later in an assertion.
     */
    fun view(id: Int): View = activity.findViewById(id)!!

    fun text(id: Int): String = (view(id) as TextView).text.toString()
}
