package com.bramerex.ui.commons.widgets

import akme.getBedTimeTitle
import akme.getPlayTimeItems
import akme.getTitle

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.bramerex.R
import com.bramerex.models.GroupApp

/**
 * One day (or the whole week): its title from the itemTitle attribute, the play time, the bed
 * time and the groups of apps allowed. A tap anywhere on the row runs the action given to
 * loadGroups, which edits them.
 */
class PlayAndBedTimeItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var color: Int? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlayAndBedTimeItemView)
        val title = typedArray.getString(0)
        typedArray.recycle()

        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.play_and_bed_time_item_layout, this)
        findViewById<TextView>(R.id.play_and_bed_time_title).text = title
    }

    /**
     * Colours the title and the group chips; chips loaded later get it too.
     */
    fun setColor(color: Int) {
        this.color = color
        findViewById<TextView>(R.id.play_and_bed_time_title).setTextColor(color)
        findViewById<GroupsAppLayout>(R.id.play_and_bed_time_groups).setColor(color)
    }

    fun loadPlayTimeTitles(playTimeLimit: Int) {
        findViewById<TextView>(R.id.play_and_bed_time_play_time).text =
            resources.getPlayTimeItems().getTitle(playTimeLimit)
    }

    fun loadBedTimeTitles(bedTimeAlarm: Int) {
        findViewById<TextView>(R.id.play_and_bed_time_bed_time).text =
            resources.getBedTimeTitle(bedTimeAlarm)
    }

    fun loadGroups(groups: List<GroupApp>, onClick: () -> Unit) {
        findViewById<GroupsAppLayout>(R.id.play_and_bed_time_groups).apply {
            loadItems(groups, selectable = false)
            color?.let { setColor(it) }
        }
        setOnClickListener { onClick() }
    }
}
