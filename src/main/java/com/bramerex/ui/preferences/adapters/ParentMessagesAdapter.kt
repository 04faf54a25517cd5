/*
 * Lists parent messages, showing each message's text and a type label looked up from a string
 * array by the message's `position` field. The options icon opens a popup menu, and its change or
 * delete item passes the row's message to onChange or onDelete. The adapter itself neither edits
 * nor removes entries, so any visible change after a callback depends on the caller.
 */
package com.bramerex.ui.preferences.adapters

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bramerex.R
import com.bramerex.models.ParentMessage

class ParentMessagesAdapter(private val parentMessages: List<ParentMessage>,
                            private val onChange: (ParentMessage) -> Unit,
                            private val onDelete: (ParentMessage) -> Unit,
                            )
    : RecyclerView.Adapter<ParentMessagesAdapter.IconViewHolder>() {

    class IconViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val message: TextView = view.findViewById(R.id.parent_message_msg)
        val typeMessage: TextView = view.findViewById(R.id.parent_message_type)
        val options: ImageView = view.findViewById(R.id.parent_message_options)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.parent_message_dialog_item, parent, false)
        return IconViewHolder(view)
    }

    override fun getItemCount() = parentMessages.size

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val parentMessage = parentMessages[position]
        // The type array is read from resources again on every bind.
        val typeMessages = holder.itemView.resources.getStringArray(R.array.preferences_parent_messages_types)
        // Indexes by the message's own `position` field, not the row position; a value outside the
        // array throws ArrayIndexOutOfBoundsException.
        val typeMessage = typeMessages[parentMessage.position]
        holder.apply {
            message.text = parentMessage.message
            this.typeMessage.text = typeMessage
            // A new PopupMenu is built on each tap, and its listener captures the message bound at
            // that moment.
            options.setOnClickListener { view ->
                val context = view.context
                val popup = PopupMenu(context, view)
                popup.menuInflater.inflate(R.menu.parent_messages_menu, popup.menu)
                popup.setOnMenuItemClickListener { item: MenuItem ->
                    when(item.itemId) {
                        R.id.parent_message_menu_change -> {
                            onChange(parentMessage)
                        }
                        R.id.parent_message_menu_delete -> {
                            onDelete(parentMessage)
                        }
                    }
                    // Returning true marks every menu click as handled, including ids that neither
                    // branch matches.
                    true
                }
                popup.show()
            }
        }
    }
}
