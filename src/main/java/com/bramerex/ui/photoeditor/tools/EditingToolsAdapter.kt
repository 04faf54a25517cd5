/*
 * Binds a fixed list of six tool entries to row views, each entry pairing a label string resource,
 * an icon drawable and a ToolType. A tap passes that entry's ToolType to the listener given to the
 * constructor. The list never changes, so getItemCount is always six and adapter positions map
 * straight to list indexes.
 */
package com.bramerex.ui.photoeditor.tools

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R

/**
 * Horizontal strip of the photo editor's tools (icon and label). A tap on a tool reports its
 * ToolType to [listener].
 */
class EditingToolsAdapter(private val listener: OnItemSelected) : RecyclerView.Adapter<EditingToolsAdapter.ViewHolder>() {

    interface OnItemSelected {
        fun onToolSelected(toolType: ToolType?)
    }

    /**
     * name and icon hold resource ids, not text or images. onBindViewHolder resolves them with
     * setText and setImageResource.
     */
    private class ToolModel(val name: Int, val icon: Int, val toolType: ToolType)

    /**
     * This order is the display order: position 0 is the brush and position 5 the sticker.
     */
    private val tools = listOf(
        ToolModel(R.string.label_brush, R.drawable.ic_brush, ToolType.BRUSH),
        ToolModel(R.string.label_text, R.drawable.ic_text, ToolType.TEXT),
        ToolModel(R.string.label_eraser, R.drawable.ic_eraser, ToolType.ERASER),
        ToolModel(R.string.label_filter, R.drawable.ic_photo_filter, ToolType.FILTER),
        ToolModel(R.string.label_emoji, R.drawable.ic_emoji, ToolType.EMOJI),
        ToolModel(R.string.label_sticker, R.drawable.ic_sticker, ToolType.STICKER))

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.img_tool_icon)
        val name: TextView = itemView.findViewById(R.id.txt_tool)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.photo_editor_row_editing_tools, parent, false))

    override fun getItemCount(): Int = tools.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tool = tools[position]
        holder.name.setText(tool.name)
        holder.icon.setImageResource(tool.icon)
        // The click listener is reset on every bind, replacing the one a recycled holder carried,
        // so a reused row reports the tool it now shows.
        holder.itemView.setOnClickListener { listener.onToolSelected(tool.toolType) }
    }
}
