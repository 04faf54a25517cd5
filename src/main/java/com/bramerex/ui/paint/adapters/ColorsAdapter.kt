/*
 * Shows each color string in the list as a filled, anti-aliased circle in a RecyclerView row, and
 * passes the tapped string to onClick. Holders are inflated once and get a new circle on every
 * bind.
 */
package com.bramerex.ui.paint.adapters

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R

/********************    List of colors shown as filled circles  **********************/
class ColorsAdapter(
    val colors: List<String>,
    val onClick: (String) -> Unit
) : RecyclerView.Adapter<ColorsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.color_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.paint_color_row, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return colors.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = colors[position]

        val oval = ShapeDrawable(OvalShape())
        oval.paint.style = Paint.Style.FILL
        oval.paint.isAntiAlias = true
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
        // entry must be a valid color string such as #RRGGBB or #AARRGGBB.
        oval.paint.color = Color.parseColor(currentItem)

        holder.icon.background = oval

        // The listener captures this bind's string, so a recycled row reports the color it
        // currently shows.
        holder.icon.setOnClickListener {
            onClick.invoke(currentItem)
        }
    }
}
