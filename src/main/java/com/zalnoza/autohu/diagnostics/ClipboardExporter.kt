package com.zalnoza.autohu.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardExporter {
    /**
     * Puts the text on the system clipboard under the given label, replacing what was there.
     */
    fun copy(context: Context, label: String, text: String) {
        // The cast assumes the clipboard service is always present for this Context.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label is the clip's description, not part of the copied text; the previous clip is
        // replaced, not appended to.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
