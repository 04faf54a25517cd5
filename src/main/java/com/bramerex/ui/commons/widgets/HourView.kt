/*
 * Inflates hour_view and fills its three number fields from a total count of seconds. setTime
 * splits the count with secondsToHoursMinutesAndSeconds and writes the parts a, b and c, in that
 * order, as unpadded numbers into the hour, minute and second views.
 */
package com.bramerex.ui.commons.widgets

import akme.secondsToHoursMinutesAndSeconds
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.bramerex.R
import kotlinx.android.synthetic.main.hour_view.view.*

class HourView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.hour_view, this)
    }

    fun setTime(totalSeconds: Int) {
        val time = totalSeconds.secondsToHoursMinutesAndSeconds()

        this.summary_stats_day_hour.text = time.a.toString()
        this.summary_stats_day_minutes.text = time.b.toString()
        this.summary_stats_day_seconds.text = time.c.toString()
    }
}
