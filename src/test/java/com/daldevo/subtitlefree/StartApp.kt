/*
 * Launches MainActivity as the launcher would, against the local search server, and prints each
 * row its first search lists. The server is not closed here; its accept thread is a daemon, so it
 * does not keep the JVM running.
 */
package com.daldevo.subtitlefree

import android.content.Intent
import android.widget.ListView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start, with Robolectric as its host: `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        startServer()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        settle()
        rows(activity.findViewById<ListView>(R.id.listv)).forEach(::println)
    }
}
