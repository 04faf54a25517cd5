/*
 * Lists app groups, and the Int paired with each group is the app count shown under its name. The
 * group whose id is 1 shows a localized default name and hides its options button. Every other
 * group shows its stored name and a menu with rename and delete. Both actions pass the group's id
 * to the caller's callback, and a group with a null id triggers neither.
 */
package com.bramerex.ui.preferences.adapters

import akme.gone
import akme.visible

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R
import com.bramerex.models.GroupApp

class GroupsAdapter(
    private val groups: List<Pair<GroupApp, Int>>,
    private val onChangeName: (id: Long, group: GroupApp) -> Unit,
    private val onDelete: (id: Long, group: GroupApp) -> Unit
) : RecyclerView.Adapter<GroupsAdapter.IconViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        return IconViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.group_dialog_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val (item, count) = groups[position]
        // The group with id 1 is the default one: localized name and no options menu
        if (item.id == null || item.id != 1L) {
            holder.name.text = item.name
            holder.options.visible()
        } else {
            holder.name.text = holder.itemView.context.resources.getString(R.string.groups_default_name)
            holder.options.gone()
        }
        // The count is filled into the groups_name_count_apps string resource.
        holder.countApps.text = holder.itemView.context.resources.getString(R.string.groups_name_count_apps, count)

        // The listener is also set on the default group's row, but its button is gone and gets no
        // clicks.
        holder.options.setOnClickListener {
            val popup = PopupMenu(it.context, it)

            popup.menuInflater.inflate(
                R.menu.groups_menu,
                popup.menu
            )

            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    // When item.id is null, both entries do nothing, yet the click is still marked
                    // as handled below.
                    R.id.groups_menu_change_name -> item.id?.let { id -> onChangeName(id, item) }
                    R.id.groups_menu_delete -> item.id?.let { id -> onDelete(id, item) }
                }
                return@setOnMenuItemClickListener true
            }

            popup.show()
        }
    }

    override fun getItemCount() = groups.size

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.groups_name)
        val countApps: TextView = itemView.findViewById(R.id.groups_count_apps)
        val options: ImageView = itemView.findViewById(R.id.groups_options)
    }
}
