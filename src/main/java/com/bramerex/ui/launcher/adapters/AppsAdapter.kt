/*
 * Binds a fixed list of applications to launcher cells, showing each app's image and name and
 * passing the tapped app to the caller's callback.
 */
package com.bramerex.ui.launcher.adapters

import akme.setImage
import com.bramerex.models.Application

class AppsAdapter(private val apps: List<Application>, private val onClick: (Application) -> Unit) 
    : androidx.recyclerview.widget.RecyclerView.Adapter<LauncherItemViewHolder>() {
    
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): LauncherItemViewHolder = LauncherItemViewHolder.createView(parent)
    
    override fun onBindViewHolder(holder: LauncherItemViewHolder, position: Int) {
        val item = apps[position]
        item.setImage(holder.itemView.context, holder.icon)
        holder.name.text = item.name
        // Only the icon is tappable, and each bind replaces its listener, so a recycled cell
        // reports its current app.
        holder.icon.setOnClickListener {
            onClick(item)
        }
    }
    
    override fun getItemCount(): Int = apps.size
}
