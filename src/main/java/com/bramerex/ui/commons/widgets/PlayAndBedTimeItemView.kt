package com.bramerex.ui.commons.widgets

import akme.getBedTimeTitle
import akme.getPlayTimeItems
import akme.getTitle

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.bramerex.R
import com.bramerex.models.GroupApp
import com.bramerex.models.PlayLimits

/**
 * One day (or the whole week): its title from the itemTitle attribute, the play time, the bed
 * time and the groups of apps allowed. A tap on the play or bed time picks a new value and hands
 * both to onChangeLimits; a tap elsewhere on the row runs the action given to loadGroups, which
 * edits the groups.
 */
class PlayAndBedTimeItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var color: Int? = null

    private var limits = PlayLimits(0, 0)

    var onChangeLimits: (PlayLimits) -> Unit = {}

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlayAndBedTimeItemView)
        val title = typedArray.getString(0)
        typedArray.recycle()

        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.play_and_bed_time_item_layout, this)
        findViewById<TextView>(R.id.play_and_bed_time_title).text = title

        findViewById<LinearLayout>(R.id.play_and_bed_time_play_row).setOnClickListener {
            val items = resources.getPlayTimeItems()
            AlertDialog.Builder(context).setTitle(R.string.play_and_bed_time_play_label)
                .setItems(items.values.toTypedArray()) { _, which -> onChangeLimits(limits.copy(playTimeLimit = items.keys.elementAt(which))) }
                .show()
        }
        // Bed time is minutes after midnight; 0 (the neutral button) means no limit.
        findViewById<LinearLayout>(R.id.play_and_bed_time_bed_row).setOnClickListener {
            TimePickerDialog(context, { _, hour, minute -> onChangeLimits(limits.copy(bedTimeAlarm = hour * 60 + minute)) },
                limits.bedTimeAlarm / 60, limits.bedTimeAlarm % 60, true).apply {
                setButton(DialogInterface.BUTTON_NEUTRAL, resources.getString(R.string.no_limit)) { _, _ -> onChangeLimits(limits.copy(bedTimeAlarm = 0)) }
            }.show()
        }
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
        limits = limits.copy(playTimeLimit = playTimeLimit)
        findViewById<TextView>(R.id.play_and_bed_time_play_time).text =
            resources.getPlayTimeItems().getTitle(playTimeLimit)
    }

    fun loadBedTimeTitles(bedTimeAlarm: Int) {
        limits = limits.copy(bedTimeAlarm = bedTimeAlarm)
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
