/*
 * Shows paint templates as image rows with a caption. A parent template that has a TemplatePaint
 * gets a thumbnail loaded through Glide and an empty caption. Every other entry keeps the blank
 * background and takes its caption from R.string.blank. Tapping the image passes the Template and
 * its adapter position to onClick.
 */
package com.bramerex.ui.paint.adapters

import akme.setThumbByTemplatePaint

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.TemplatePaint

/**************************    Adapter for templates in editor  *****************************/
class TemplatesAdapter(
    val templates: List<Template>,
    private val onClick: (Template, Int) -> Unit
): RecyclerView.Adapter<TemplatesAdapter.PhotoEditorViewHolder>() {

    class PhotoEditorViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.paint_item_image)
        val text: TextView = itemView.findViewById(R.id.paint_item_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoEditorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.paint_item, parent, false)
        return PhotoEditorViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoEditorViewHolder, position: Int) {
        val template = templates[position]

        // The background is reset on every bind, so a recycled row always starts from the blank
        // drawable before any thumbnail is applied.
        holder.icon.setBackgroundResource(R.drawable.blank)

        // Both conditions are needed here. A ParentTemplate whose templatePaint is null falls to
        // the else branch and is shown like a blank entry. The null check also lets Kotlin
        // smart-cast templatePaint to non-null for the call.
        if (template.templateType == TemplateType.ParentTemplate && template.templatePaint != null) {
            Glide.with(holder.itemView.context).setThumbByTemplatePaint(
                holder.itemView.context, holder.icon,
                template.templatePaint
            )
            // The caption is cleared explicitly because a recycled holder may still show the blank
            // caption from an earlier row.
            holder.text.text = ""
        } else {
            holder.text.text = holder.itemView.resources.getString(R.string.blank)
        }

        holder.icon.setOnClickListener {
            // The position passed is the index from this bind, captured in the lambda.
            onClick.invoke(template, position)
        }
    }

    override fun getItemCount(): Int {
        return templates.count()
    }

    data class Template(
        val templateType: TemplateType,
        val templatePaint: TemplatePaint?
    )

    /**
     * Both members are objects, so the == check in onBindViewHolder compares single instances.
     */
    sealed class TemplateType {
        object ParentTemplate: TemplateType()
        object Blank: TemplateType()
    }
}
