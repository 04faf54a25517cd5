/*
 * The constants are read once into filters, so the item count and order follow the enum's
 * declaration order and never change.
 */
package com.bramerex.ui.photoeditor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R

import ja.burhanrashid52.photoeditor.PhotoFilter

/**
 * Horizontal list of every PhotoFilter by name. A tap reports the filter to [listener].
 */
class FilterViewAdapter(private val listener: FilterListener) : RecyclerView.Adapter<FilterViewAdapter.ViewHolder>() {

    private val filters = PhotoFilter.values().toList()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.filter_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.photo_editor_row_filter_view, parent, false))

    override fun getItemCount(): Int = filters.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val filter = filters[position]
        // BLACK_WHITE is shown as "Black white".
        holder.name.text = filter.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
        // The listener always receives a non-null filter, though its parameter allows null.
        holder.itemView.setOnClickListener { listener.onFilterSelected(filter) }
    }
}
