/*
 * Drives MainActivity under Robolectric against the local search server that each test instance
 * starts, checking the listed results, the query remembered for the next start, a submitted search
 * dropped by later typing, and what tapping a result stores and opens. Each step that searches or
 * downloads is followed by settle, so the background work and its main-thread posts finish before
 * rows are read.
 */
package com.daldevo.subtitlefree

import android.app.Activity
import android.widget.ListView
import android.widget.SearchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = startServer()
    /**
     * Rows as rows() joins them; the counts read 0 because this fresh server has served no
     * download yet.
     */
    private val matrix = listOf("The Matrix (1999) 0 downloads", "The Matrix Reloaded (2003) 0 downloads")

    /**
     * settle lets the search started during setup finish and post its results.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    private fun Activity.list() = findViewById<ListView>(R.id.listv)
    /**
     * Found by walking the window's views; single fails unless there is exactly one.
     */
    private fun Activity.searchView() = views(window.decorView, SearchView::class.java).single()

    /**
     * Closing the socket ends the server's accept loop.
     */
    @After
    fun stop() = server.close()

    @Test
    fun startSearchesTheDefaultQuery() = assertEquals(matrix, rows(start().list()))

    @Test
    fun submittedQueryIsListedAndSearchedAgainOnTheNextStart() {
        val activity = start()
        // Passing true submits the query; "reloaded" matches only the second movie, in any case.
        activity.searchView().setQuery("reloaded", true)
        settle()
        assertEquals(listOf(matrix[1]), rows(activity.list()))
        // A second activity built on the same preferences is expected to search "reloaded" again.
        assertEquals(listOf(matrix[1]), rows(start().list()))
        // The server answers an empty array for a name no file contains, so the list should empty.
        activity.searchView().setQuery("no such movie", true)
        settle()
        assertEquals(listOf<String>(), rows(activity.list()))
    }

    @Test
    fun typingCancelsThePendingSearch() {
        val activity = start()
        activity.searchView().setQuery("Casablanca", true)
        // Typing without submitting is expected to cancel the Casablanca search, leaving the
        // Matrix rows.
        activity.searchView().setQuery("Casa", false)
        settle()
        assertEquals(matrix, rows(activity.list()))
    }

    @Test
    fun tappingAResultStoresTheSubtitleAndOpensIt() {
        val activity = start()
        // Position 0 is The Matrix, since the server sorts its files by name.
        activity.list().performItemClick(null, 0, 0)
        settle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SubtitleActivity::class.java.name, opened.component!!.className)
        assertEquals("The Matrix", opened.getStringExtra("Title"))
        // The stored file should equal the plain .srt, so the gzip body is unpacked before it is
        // saved.
        assertEquals(File("stubs/subtitles/The Matrix (1999).srt").readText(),
                activity.openFileInput("localsubfile").reader().readText())
    }

    @Test
    fun aFailedDownloadOpensNoSubtitle() {
        val activity = start()
        activity.openFileOutput("localsubfile", 0).use { it.write("kept".toByteArray()) }
        // With the socket closed the download connection fails.
        server.close()
        activity.list().performItemClick(null, 1, 1)
        settle()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals("kept", activity.openFileInput("localsubfile").reader().readText())
    }
}
