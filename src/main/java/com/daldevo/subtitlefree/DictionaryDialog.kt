package com.daldevo.subtitlefree

import android.app.Activity
import android.app.Dialog
import android.widget.TextView

/** Shows a tapped cue's text, selectable, so the device's own text actions can look a word up. */
class DictionaryDialog(line: String, activity: Activity) : Dialog(activity) {
    init {
        setContentView(TextView(activity).apply {
            text = line
            setTextIsSelectable(true)
            setPadding(32, 32, 32, 32)
        })
    }
}
