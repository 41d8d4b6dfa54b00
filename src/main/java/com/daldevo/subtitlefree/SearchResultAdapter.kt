package com.daldevo.subtitlefree

import android.widget.TextView

/** One row per search result: movie name and year, then the download count. */
class SearchResultAdapter(results: ArrayList<Subtitle>) : RowAdapter<Subtitle>(results, android.R.layout.simple_list_item_2,
        { row, subtitle ->
            row.findViewById<TextView>(android.R.id.text1).text = "${subtitle.movieName} (${subtitle.movieYear})"
            row.findViewById<TextView>(android.R.id.text2).text = "${subtitle.downloads} downloads"
        })
