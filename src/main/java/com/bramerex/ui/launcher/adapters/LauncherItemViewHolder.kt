/*
 * Inflates the shared launcher cell layout and keeps its image, label and badge views, looked up
 * once per holder so every adapter here can bind them.
 */
package com.bramerex.ui.launcher.adapters

import android.view.View
import com.bramerex.R

class LauncherItemViewHolder(itemView: View): androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
    
    val icon: android.widget.ImageView = itemView.findViewById(R.id.launcher_item_image)
    val name: android.widget.TextView = itemView.findViewById(R.id.launcher_item_name)
    val badge: android.widget.ImageView = itemView.findViewById(R.id.launcher_item_badge)
    
    companion object {
        fun createView(parent: android.view.ViewGroup): LauncherItemViewHolder {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.launcher_item, parent, false)
            return LauncherItemViewHolder(view)
        }
    }
}
