package com.daldevo.subtitlefree

import android.os.AsyncTask
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SubtitleServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the stand-in search server and points the app's search setting at it. */
fun startServer() = SubtitleServer().also {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("SEARCH_SERVER", it.address).commit()
}

/** Waits for the AsyncTasks queued so far, then, unless told not to, runs what they posted to the main thread. */
fun settle(idle: Boolean = true) {
    val done = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    check(done.await(10, TimeUnit.SECONDS))
    if (idle) shadowOf(Looper.getMainLooper()).idle()
}

/** The views of the given type under root, in tree order. */
fun <T : View> views(root: View, type: Class<T>): List<T> = (if (type.isInstance(root)) listOf(type.cast(root)) else listOf()) +
        ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), type) } } ?: listOf())

/** The text each row of the list shows. */
fun rows(list: ListView) = (0 until list.adapter.count).map { position ->
    views(list.adapter.getView(position, null, list), TextView::class.java).joinToString(" ") { it.text }
}
