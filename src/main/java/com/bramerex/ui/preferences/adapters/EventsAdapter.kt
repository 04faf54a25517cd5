/*
 * Shows a list of recorded events, one row per entry, with an icon on a coloured circle, an HTML
 * description, the time of day and, for photo events, the picture or a note. The event's
 * actionType picks the icon, colour and text. The `apps` list turns the component name of a launch
 * or kill event into an app name. `kidName` is passed into every description.
 */
package com.bramerex.ui.preferences.adapters

import akme.Akme
import akme.fromHtmlCompat
import akme.getColor
import akme.getColorStr
import akme.getIcon
import akme.getText
import akme.gone
import akme.setImageByFile
import akme.visible

import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.Application
import com.bramerex.models.Event
import com.bramerex.models.EventAction

import java.io.File
import java.text.SimpleDateFormat

class EventsAdapter(val events: List<Event>,
                    val apps: List<Application>,
                    val kidName: String) : RecyclerView.Adapter<EventsAdapter.SummaryViewHolder>() {
    /**
     * Only the time of day is shown; the pattern has no date part.
     */
    private val dt = SimpleDateFormat("HH:mm:ss")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryViewHolder {
        return SummaryViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.event_item, parent, false))
    }

    override fun onBindViewHolder(holder: SummaryViewHolder, position: Int) {
        val event = events[position]
        val resources = holder.itemView.resources
        holder.eventMainIcon.setImageResource(event.actionType.getIcon())
        // Each bind builds a new filled, anti-aliased oval in the action's colour, so recycled
        // rows never keep a previous event's colour.
        val background = ShapeDrawable(OvalShape()).apply {
            paint.color = event.actionType.getColor(resources)
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
        }
        holder.eventMainIcon.background = background
        // Launch and kill events look up the app whose componentNameString equals event.data and
        // fall back to "" when none matches. The last argument is the text before the first ':' in
        // data: "a:b" gives "a", and data with no colon is passed whole.
        holder.eventType.text = Akme.fromHtmlCompat(
            event.actionType.getText(
                resources, event.actionType.getColorStr(resources), kidName,
                if (event.actionType == EventAction.LaunchAppAction
                    || event.actionType == EventAction.AppKilledAction
                ) apps.firstOrNull { it.componentNameString() == event.data }?.name ?: "" else "",
                event.data.split(':').firstOrNull() ?: ""
            )
        )
        holder.eventDate.text = dt.format(event.time)
        // Rows are recycled, so the info line is hidden first and shown again only in the
        // missing-photo branch below.
        holder.eventInfo.gone()
        // For photo events, data is read as a file path. If that file is gone, the photo is hidden
        // and the image_removed text is shown instead.
        if (event.actionType == EventAction.TakePhotoAction && !File(event.data).exists()) {
            holder.eventPhoto.gone()
            holder.eventInfo.visible()
            holder.eventInfo.setText(R.string.image_removed)
        } else if (event.actionType == EventAction.TakePhotoAction) {
            holder.eventPhoto.visible()
            Glide.with(holder.itemView.context).setImageByFile(holder.eventPhoto, event.data)
        } else {
            // Non-photo events hide the photo view so a recycled row does not show an earlier
            // event's picture.
            holder.eventPhoto.gone()
        }
    }

    override fun getItemCount() = events.size

    class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val eventMainIcon: ImageView = itemView.findViewById(R.id.event_main_icon)
        val eventType: TextView = itemView.findViewById(R.id.event_type)
        val eventDate: TextView = itemView.findViewById(R.id.event_date)
        val eventPhoto: ImageView = itemView.findViewById(R.id.event_photo)
        val eventInfo: TextView = itemView.findViewById(R.id.event_info)
    }
}
