/*
 * Shows applications as a clickable list of icons and names. Each icon is loaded through Glide
 * from the app's package and class names, and a tap passes that row's Application to onAppClick.
 */
package com.bramerex.ui.preferences.adapters

import akme.setImageByPackageName

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.Application

class SimpleAppsAdapter(private val apps: List<Application>,
                        private val onAppClick: (Application) -> Unit)
    : RecyclerView.Adapter<SimpleAppsAdapter.IconViewHolder>() {

    class IconViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.simple_app_item_image)
        val name: TextView = view.findViewById(R.id.simple_app_item_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.simple_app_dialog_item, parent, false)
        return IconViewHolder(view)
    }

    override fun getItemCount() = apps.size

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val app = apps[position]
        holder.apply {
            // Glide.with ties the image load to the lifecycle of the item view's context.
            Glide.with(itemView.context).setImageByPackageName(
                itemView.context,
                this.icon,
                app.packageName,
                app.className
            )
            name.text = app.name
            // The listener is reset on every bind, so a recycled holder reports the app now shown
            // in it.
            itemView.setOnClickListener {
                onAppClick(app)
            }
        }
    }

}
