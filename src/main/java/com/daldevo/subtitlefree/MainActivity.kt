/*
 * Searches a subtitle server for English subtitles, lists the results and downloads the one the
 * user taps. onCreateOptionsMenu wires the SearchView. A submitted query is saved to preferences
 * and runs a SubtitleSearchTask, which fetches a JSON array, turns it into Subtitle rows and fills
 * the list. A tap on a row runs SubtitleDownloadTask, which gunzips the file into the private file
 * "localsubfile" and then opens SubtitleActivity. searchTask holds the current search so that
 * typing or a new submit can cancel it.
 */
package com.daldevo.subtitlefree

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SearchView
import org.json.JSONArray
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.zip.GZIPInputStream

class MainActivity : AppCompatActivity() {

    /**
     * Holds at most one search; each submit replaces it, and the old one is cancelled first so its
     * results never reach the list.
     */
    private var searchTask: AsyncTask<String, Unit, Unit>? = null

    /**
     * Takes the parameters (download link, movie name) and yields the movie name on success or
     * null on failure.
     */
    inner class SubtitleDownloadTask: AsyncTask<String, Unit, String?>(){
        override fun doInBackground(vararg params: String) : String? {
            return downloadSubtitle(*params)
        }
        override fun onPostExecute(result: String?){
            super.onPostExecute(result)
            // A failed download opens nothing. The movie name becomes the "Title" extra that
            // SubtitleActivity uses as its title.
            result ?: return
            startActivity(Intent(applicationContext, SubtitleActivity::class.java).putExtra("Title", result))
        }
    }


    /**
     * Any exception, such as a malformed URL, a network error, a body that is not gzip or a write
     * error, ends in null.
     */
    private fun downloadSubtitle(vararg params: String): String? {
        try {
            val url = URL(params[0])
            val conn = url.openConnection()
            conn.setRequestProperty("User-Agent", "TemporaryUserAgent")
            // The gzip header is read here, so a response that is not gzip throws before the
            // output file is opened.
            val input = GZIPInputStream(conn.getInputStream())

            // Without MODE_APPEND the file is truncated, so each download replaces the previous
            // subtitle.
            val f = openFileOutput("localsubfile", Context.MODE_PRIVATE)

            // use closes both streams, even when the copy throws.
            f.use { input.use {
                // This is only the starting capacity, since the stream grows as it is filled; when
                // available() reports 1, the capacity is DEFAULT_BUFFER_SIZE (8192).
                val bufferSize = Math.max(DEFAULT_BUFFER_SIZE, input.available())
                val byteArrayOutputStream = ByteArrayOutputStream(bufferSize)
                // The whole decompressed subtitle is held in memory and then written in one call.
                input.copyTo(byteArrayOutputStream)
                val bytes = byteArrayOutputStream.toByteArray()

                f.write(bytes)
            } }
        } catch (e: Exception) {
            return null
        }
        // The title in params[1] is returned only when the download succeeded; a failure returns
        // null, so SubtitleActivity never opens on a stale or empty "localsubfile".
        return params[1]
    }

    /**
     * Fills results in the background and shows them in onPostExecute on the UI thread.
     */
    inner class SubtitleSearchTask : AsyncTask<String, Unit, Unit>(){
        private var responseBody : String = ""
        private val results : ArrayList<Subtitle> = ArrayList()

        override fun doInBackground(vararg params: String) {
            try {
                val searchText = params[0]
                // The server comes from the SEARCH_SERVER preference. For example, "The Matrix"
                // gives <server>/search/query-The%20Matrix/sublanguageid-eng.
                val searchURL = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getString("SEARCH_SERVER", "https://rest.opensubtitles.org") + "/search/query-" + Uri.encode(searchText) + "/sublanguageid-eng"
                val url = URL(searchURL)
                val conn = url.openConnection()
                conn.setRequestProperty("User-Agent", "TemporaryUserAgent")
                val inputStreamReader = InputStreamReader(conn.inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                // Only the first line is read, so the JSON array must arrive on a single line.
                val response = bufferedReader.readLine()
                bufferedReader.close()
                if(response != null){
                    responseBody = response
                    val obj = JSONArray(responseBody)
                    // An empty array gives the range 0..-1, which runs no iterations and leaves
                    // results empty.
                    for(i in 0..(obj.length() - 1)){
                        // A MovieYear that is not numeric throws here, and the catch ends the
                        // loop; rows added before it are still shown.
                        val s = Subtitle(obj.getJSONObject(i).getString("MovieName"),
                                obj.getJSONObject(i).getString("MovieYear").toInt(),
                                obj.getJSONObject(i).getString("SubDownloadsCnt"),
                                obj.getJSONObject(i).getString("SubDownloadLink"),
                                obj.getJSONObject(i).getString("SubDownloadsCnt").toLong())
                        results.add(s)
                    }
                }
            } catch (e: Exception)  {
            }
        }

        /**
         * Each tap starts a new, independent download for the Subtitle held by the adapter at that
         * row.
         */
        inner class ResultClickListener : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val clickedSubtitle : Subtitle = parent.getItemAtPosition(position) as Subtitle
                SubtitleDownloadTask().execute(clickedSubtitle.downloadLink, clickedSubtitle.movieName)
            }
        }
        /**
         * A search that failed or found nothing still replaces the list, leaving it empty.
         */
        override fun onPostExecute(result: Unit) {
            super.onPostExecute(result)
            if(!isCancelled) {
                findViewById<ListView>(R.id.listv).adapter = SearchResultAdapter(results)
                findViewById<ListView>(R.id.listv).onItemClickListener = ResultClickListener()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.main, menu)
        val searchView = menu?.findItem(R.id.app_bar_search)?.actionView as SearchView
        searchView.setIconifiedByDefault(false)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(queryText: String) : Boolean {
                PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit().putString("SEARCH_STRING", queryText).apply() // save search text to prefs
                if (searchTask != null) { // make sure to stop any current searches
                    // cancel(false) does not interrupt a running request; it only stops that
                    // task's results from being shown.
                    searchTask?.cancel(false)
                }
                searchTask = SubtitleSearchTask()
                searchTask?.execute(queryText)
                return true
            }

            // Typing only cancels; a new search starts only on submit.
            override fun onQueryTextChange(newText: String?) : Boolean {
                if (searchTask != null) { // stop current searches on any typing
                    searchTask?.cancel(false)
                }
                return true
            }
        })
        // The last submitted query, or "The Matrix" on first run, is submitted again each time the
        // menu is built, so results load without user input.
        val savedSearch = PreferenceManager.getDefaultSharedPreferences(this).getString("SEARCH_STRING", "The Matrix")
        searchView.setQuery(savedSearch, true) // default load is The Matrix or custom
        return true
    }

}
