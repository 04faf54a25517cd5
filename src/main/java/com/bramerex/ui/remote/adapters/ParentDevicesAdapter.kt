/*
 * Shows a fixed list of parent devices in a RecyclerView, one row per device with its model text
 * and a remove icon. Tapping the icon passes that device's id to the onDelete callback. The
 * adapter never changes the list or notifies the RecyclerView itself.
 */
package com.bramerex.ui.remote.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.models.ParentDevice

class ParentDevicesAdapter(
    private val devices: List<ParentDevice>,
    private val onDelete: (String) -> Unit
) :
    RecyclerView.Adapter<ParentDevicesAdapter.IconViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.parent_device_item, parent, false)
        return IconViewHolder(view)
    }


    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val item = devices[position]
        holder.name.text = item.modelDevice
        // Rebinding replaces the listener, so a recycled holder always reports the id of the
        // device it currently shows.
        holder.remove.setOnClickListener { onDelete(item.id) }
    }


    override fun getItemCount(): Int {
        return devices.size
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.device_name)
        val remove = itemView.findViewById<ImageView>(R.id.device_remove)
    }
}
