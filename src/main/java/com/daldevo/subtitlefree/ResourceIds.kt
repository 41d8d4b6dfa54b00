package com.daldevo.subtitlefree

/** The ids of the views that the activities look up. */
object ResourceIds {
    object ViewIds {
        val listv = R.id.listv
        val lv_subtitle = R.id.lv_subtitle
    }
}
