package com.daldevo.subtitlefree

import android.widget.TextView

/** One row per cue text. */
class SubtitleAdapter(lines: ArrayList<String>) : RowAdapter<String>(lines, android.R.layout.simple_list_item_1,
        { row, line -> (row as TextView).text = line })
