/*
 * Reads the subtitle blocks from "localsubfile" and lists their text, lets the user search them,
 * and steps through the matches. onCreate runs SubtitleLoadTask, which parses the file into lines
 * in the background and then attaches the adapter and click listener. Each change to the search
 * text runs a new SubtitleFilterTask over lines; its matching positions become matchIndices. The
 * prev and next menu items move currentMatch through those positions, scroll the list and update
 * the "k/n" label on the page item. Tapping a line opens a DictionaryDialog for that line.
 */
package com.daldevo.subtitlefree

import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SearchView
import java.io.BufferedReader
import java.io.InputStreamReader

class SubtitleActivity : AppCompatActivity() {
    /**
     * Set in onCreateOptionsMenu; while it is still null, filter results update the list but not
     * the page label.
     */
    private var menu : Menu? = null

    /**
     * A 0-based position in matchIndices; the label shows it plus 1.
     */
    private var currentMatch : Int = 0
    private var matchIndices : ArrayList<Int> = ArrayList()
    private var lines : ArrayList<String> = ArrayList()

    private var filterTask : AsyncTask<String, String, Int>? = null

    private var loadTask : AsyncTask<Unit, Unit, Unit>? = null

    inner class SubtitleLoadTask : AsyncTask<Unit, Unit, Unit>(){
        /**
         * Skips empty and whitespace-only lines and returns null at end of file.
         */
        private fun readNonBlankLine(br : BufferedReader) : String? {
            var toReturn : String? = br.readLine()
            while(toReturn != null && toReturn.trim().length == 0) {
                toReturn = br.readLine()
            }
            return toReturn
        }

        /**
         * Each block is an index line, a times line and text lines up to a blank line; only the
         * text is kept, so lines[i] is block i and also row i of the list.
         */
        override fun doInBackground(vararg params: Unit?) {
            try {
                val fis = this@SubtitleActivity.openFileInput("localsubfile")
                val isr = InputStreamReader(fis)
                val br = BufferedReader(isr)
                while(true) {
                    /* read the numerical index */
                    val index = readNonBlankLine(br)
                    /* now read the times */
                    val times = br.readLine()
                    /* done when reader is finished */
                    if(index == null || times == null) {
                        // A read error lands in the catch instead, and the blocks parsed so far
                        // are kept.
                        fis.close()
                        break
                    }
                    /* now read the text, which may be on multiple lines */
                    val sb = StringBuilder()
                    var textLine = br.readLine()
                    // Text lines are trimmed and joined with "\n" and no trailing newline: "Hi "
                    // then "there" then a blank line gives "Hi\nthere".
                    while(textLine != null && !(textLine.trim().length == 0)) {
                        sb.append(textLine.trim())
                        textLine = br.readLine()
                        if(textLine != null && !(textLine.trim().length == 0)) {
                            sb.append("\n")
                        }
                    }
                    lines.add(sb.toString())
                }
            } catch(e : Exception) {
            }
        }

        inner class LineClickListener : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Rows map one-to-one to lines because the adapter is built from this same list.
                val clickedLine = lines[position]
                val myDialog = DictionaryDialog(clickedLine, this@SubtitleActivity)
                val window = myDialog.window
                // The dialog's gravity is changed to BOTTOM before it is shown.
                val wlp = window.attributes
                wlp.gravity = Gravity.BOTTOM
                window.attributes = wlp
                myDialog.show()
            }
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)
            findViewById<ListView>(R.id.lv_subtitle).adapter = SubtitleAdapter(lines)
            findViewById<ListView>(R.id.lv_subtitle).onItemClickListener = LineClickListener()
        }
    }

    inner class SubtitleFilterTask : AsyncTask<String, String, Int>(){
        // Filled off the UI thread; onPostExecute makes it matchIndices, so prev and next only
        // read a finished list.
        private val matches : ArrayList<Int> = ArrayList()

        /**
         * Returns the first matching line index, or 0 when the query is null or empty or nothing
         * matches, so the list then scrolls to the top.
         */
        override fun doInBackground(vararg params: String?) : Int {
            val searchString = params[0]
            if(searchString != null) {
                if(searchString.length == 0) {
                    // do nothing
                } else {
                    var lineIndex = 0
                    while(lineIndex < lines.size){
                        // Checked on every line, so a query replaced by new typing stops early.
                        if(isCancelled) {
                            return 0
                        }
                        val nextLine = lines[lineIndex]
                        // A case-insensitive substring test: "love you" matches "I Love You!".
                        if(nextLine.contains(searchString, ignoreCase=true)){
                            matches.add(lineIndex)
                        }
                        ++lineIndex
                    }
                }
            }
            if(matches.size > 0) {
                return matches[0]
            }
            return 0
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            if(!isCancelled) {
                // The whole list is replaced and the position reset, so prev and next start from
                // the first match.
                matchIndices = matches
                currentMatch = 0
                findViewById<ListView>(R.id.lv_subtitle).setSelection(result!!)
                if(matchIndices.size > 0) {
                    menu?:return
                    menu?.findItem(R.id.page)?.title = (currentMatch+1).toString() + "/" + matchIndices.size
                } else {
                    menu?:return
                    // With no matches the label reads "0/0".
                    menu?.findItem(R.id.page)?.title = currentMatch.toString() + "/" + matchIndices.size
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subtitle)
        val movieTitle : String? = intent.getStringExtra("Title")
        // Falls back to "SubtitleActivity" when the extra is missing.
        title = movieTitle ?: "SubtitleActivity"
        loadTask = SubtitleLoadTask()
        loadTask?.execute()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.search, menu)
        this.menu = menu
        val searchView = menu?.findItem(R.id.app_bar_search)?.actionView as SearchView

        searchView.maxWidth = 500

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Filtering runs on every keystroke; the previous filter is cancelled so that only the
            // latest query's matches are applied.
            override fun onQueryTextChange(newText: String?): Boolean {
                if(filterTask != null) {
                    filterTask?.cancel(false)
                }
                filterTask = SubtitleFilterTask()
                filterTask?.execute(newText)
                return true
            }

            // Submitting does nothing extra, because the results already follow the typed text.
            override fun onQueryTextSubmit(queryText: String?): Boolean {
                return true
            }
        })
        searchView.queryHint = "love you"

        return true
    }

    /**
     * prev and next stop at the ends but still refresh the label: with 3 matches and currentMatch
     * 2, next leaves it at 2 and shows "3/3".
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            R.id.prev -> {
                if(matchIndices.size > 0) {
                    if(currentMatch > 0) {
                        --currentMatch
                        // scroll the list to the previous match
                        findViewById<ListView>(R.id.lv_subtitle).setSelection(matchIndices[currentMatch])
                    }
                    menu?.findItem(R.id.page)?.title = (currentMatch+1).toString() + "/" + matchIndices.size
                }
                return true
            }
            R.id.next -> {
                if(matchIndices.size > 0) {
                    if(currentMatch < matchIndices.size - 1) {
                        ++currentMatch
                        findViewById<ListView>(R.id.lv_subtitle).setSelection(matchIndices[currentMatch])
                    }
                    menu?.findItem(R.id.page)?.title = (currentMatch+1).toString() + "/" + matchIndices.size
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
