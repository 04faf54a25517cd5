/*
 * Lists editing tools as rows with an icon and a label. A tap on the icon hands that row's
 * ToolType to onClick. Each ToolModel supplies the label text, an icon resource id and the
 * ToolType that the caller dispatches on.
 */
package com.bramerex.ui.paint.adapters

import akme.getCompatVectorDrawable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R

/**************************************  Tools adapter  ****************************************/
class PaintToolsAdapter(
    val tools: List<ToolModel>,
    val onClick: (ToolType) -> Unit
) : RecyclerView.Adapter<PaintToolsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.img_tool_icon)
        val name: TextView = itemView.findViewById(R.id.txt_tool)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.photo_editor_row_editing_tools, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tools.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = tools[position]
        holder.name.text = currentItem.name
        // The drawable is built from the resource id on every bind rather than being kept in the
        // model.
        holder.icon.setImageDrawable(holder.itemView.resources.getCompatVectorDrawable(currentItem.icon))
        // Only the icon carries a listener, so taps on the label text do nothing.
        holder.icon.setOnClickListener {
            onClick(currentItem.toolType)
        }
    }

    /**
     * ToolType is sealed, so a `when` over it can be exhaustive without an else branch. Its
     * members are objects, so each has a single instance that compares by identity.
     */
    sealed class ToolType {
        object Tools : ToolType()
        object Strokes : ToolType()
        object Color : ToolType()
        object Opacity : ToolType()
        object Eraser : ToolType()
    }

    /**
     * icon holds a drawable resource id, not a drawable.
     */
    data class ToolModel (
        val name: String,
        val icon: Int,
        val toolType: ToolType
    )
}
