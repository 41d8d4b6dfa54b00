/*
 * Tests SubtitleActivity on the Matrix .srt: one row per cue, case-insensitive find with a match
 * counter shown as the page menu item's title, next and prev that stop at the ends, and a dialog
 * at the bottom for a tapped line. The field initialisers give each test a fresh activity.
 */
package com.daldevo.subtitlefree

import android.content.Intent
import android.support.v7.view.menu.ActionMenuItemView
import android.view.Gravity
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubtitleActivityTest {
    /**
     * The file is written before the activity is built.
     */
    private val activity = RuntimeEnvironment.getApplication().run {
        openFileOutput("localsubfile", 0).use { it.write(File("stubs/subtitles/The Matrix (1999).srt").readBytes()) }
        Robolectric.buildActivity(SubtitleActivity::class.java, Intent().putExtra("Title", "The Matrix")).setup().get()
    }
    /**
     * settle runs the queued background work so the rows are in place before a test reads them.
     */
    private val list = activity.findViewById<ListView>(R.id.lv_subtitle).also { settle() }

    /**
     * Menu items appear as ActionMenuItemView; single fails unless exactly one has the id.
     */
    private fun item(id: Int) = views(activity.window.decorView, ActionMenuItemView::class.java).single { it.itemData.itemId == id }

    private fun find(text: String, idle: Boolean = true) {
        // false leaves the query unsubmitted, so find reacts to typed text.
        views(activity.window.decorView, SearchView::class.java).single().setQuery(text, false)
        settle(idle)
    }

    private fun assertAt(page: String, selection: Int) {
        // The page item's title reads "match/total".
        assertEquals(page, item(R.id.page).itemData.title)
        assertEquals(selection, list.selectedItemPosition)
    }

    @Test
    fun readsOneRowPerCue() {
        assertEquals("The Matrix", activity.title)
        assertEquals(listOf("Wake up, it is morning.", "Follow the rabbit\ndown the hall.", "Where is the rabbit now?",
                "Gone, as a RABBIT should be."), rows(list))
    }

    @Test
    fun findShowsTheFirstMatchInAnyCase() {
        find("Rabbit")
        // "Rabbit" matches rows 1, 2 and 3, so the first match is 1/3 at row 1.
        assertAt("1/3", 1)
        find("zebra")
        // With no match the counter reads 0/0 and the selection goes back to row 0.
        assertAt("0/0", 0)
        find("RABBIT")
        find("")
        assertAt("0/0", 0)
    }

    @Test
    fun nextAndPrevStepThroughTheMatchesAndStopAtTheEnds() {
        find("rabbit")
        // A third next stays at 3/3 and a third prev stays at 1/3.
        for ((id, page, selection) in listOf(Triple(R.id.next, "2/3", 2), Triple(R.id.next, "3/3", 3),
                Triple(R.id.next, "3/3", 3), Triple(R.id.prev, "2/3", 2), Triple(R.id.prev, "1/3", 1),
                Triple(R.id.prev, "1/3", 1))) {
            item(id).performClick()
            assertAt(page, selection)
        }
        // Without idling, the "wake" result is not posted yet, so next still steps the rabbit
        // matches from 1/3 to 2/3; once settled, the single match at row 0 replaces them.
        find("wake", idle = false)
        item(R.id.next).performClick()
        assertAt("2/3", 2)
        settle()
        assertAt("1/1", 0)
    }

    @Test
    fun tappingALineShowsItsTextAtTheBottom() {
        list.performItemClick(null, 1, 1)
        val dialog = ShadowDialog.getLatestDialog() as DictionaryDialog
        assertEquals(true, dialog.isShowing)
        // The dialog's window is expected to sit at the bottom of the screen.
        assertEquals(Gravity.BOTTOM, dialog.window!!.attributes.gravity)
        // The dialog's single TextView holds the whole cue, line break included.
        assertEquals("Follow the rabbit\ndown the hall.", views(dialog.window!!.decorView, TextView::class.java).single().text.toString())
    }
}
