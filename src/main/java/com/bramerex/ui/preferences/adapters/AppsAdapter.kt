/*
 * Lists apps and lets the user toggle each one in or out of a selection, with selected rows drawn
 * differently. A tap replaces selected with a new list that adds or removes the app, calls the
 * matching added or deleted callback, and rebinds that row so its style follows the new state.
 * Reassigning selected from outside does not refresh any rows by itself.
 */
package com.bramerex.ui.preferences.adapters

import akme.gone
import akme.setImageByPackageName
import akme.tint
import akme.visible

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.Application

class AppsAdapter(
    private val apps: List<Application>,
    var selected: List<Application>,
    private val onAppAddedClick: (Application) -> Unit,
    private val onAppDeletedClick: (Application) -> Unit
) : RecyclerView.Adapter<AppsAdapter.IconViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.app_dialog_item, parent, false)

        return IconViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val app = apps[position]
        // Membership uses Application equality. The value is captured by the click listener below,
        // so the row must be rebound after each toggle.
        val isAppSelected = selected.contains(app)

        Glide.with(holder.itemView.context).setImageByPackageName(holder.itemView.context, holder.icon, app.packageName, app.className)
        holder.name.text = app.name

        holder.itemView.setOnClickListener {
            if (isAppSelected) {
                selected = selected - app
                onAppDeletedClick(app)
            } else {
                selected = selected + app
                onAppAddedClick(app)
            }

            // Rebinding refreshes the captured isAppSelected and position. Without it, a second
            // tap on the row would repeat the same add or delete.
            notifyItemChanged(position)
        }

        if (isAppSelected) {
            holder.check.visible()
            holder.check.tint(R.color.appSelectionOn)
            holder.icon.imageAlpha = 255
            holder.icon.scaleX = 1.0f
            holder.icon.scaleY = 1.0f
            holder.name.setTypeface(null, Typeface.BOLD)
        } else {
            holder.check.gone()
            // Unselected apps are dimmed to alpha 90 of 255 and shrunk to 80% scale.
            holder.icon.imageAlpha = 90
            holder.icon.scaleX = 0.8f
            holder.icon.scaleY = 0.8f
            holder.name.setTypeface(null, Typeface.NORMAL)
        }
    }

    override fun getItemCount(): Int = apps.size

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.launcher_item_image)
        val name: TextView = itemView.findViewById(R.id.launcher_item_name)
        val check: ImageView = itemView.findViewById(R.id.image_check)
    }
}
