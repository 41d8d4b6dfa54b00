/*
 * Shows a list of any item type: getView reuses the recycled row when the ListView passes one,
 * otherwise it inflates rowLayout, then hands the row and its item to bind; SearchResultAdapter
 * and SubtitleAdapter supply only a layout and a bind.
 */
package com.daldevo.subtitlefree

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/** A list adapter over items whose rows are the layout rowLayout, filled by bind. */
open class RowAdapter<T>(private val items: List<T>, private val rowLayout: Int,
                         private val bind: (View, T) -> Unit) : BaseAdapter() {
    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A reused row still shows its last item's text until bind overwrites it, so bind has to
        // set every view it touches.
        val row = convertView ?: LayoutInflater.from(parent.context).inflate(rowLayout, parent, false)
        bind(row, items[position])
        return row
    }
}
