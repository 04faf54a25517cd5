/*
 * Preference row with a title, a subtitle and a SwitchCompat, inflated from
 * check_box_preference_layout and populated from styled attributes. A click anywhere on the row
 * toggles the switch, and the other methods read, set or listen to that same switch.
 */
package com.bramerex.ui.commons.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bramerex.R

class CheckBoxPreferenceView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs, R.attr.checkBoxPreferenceItemViewStyle) {

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxPreferenceItemView,
            R.attr.checkBoxPreferenceItemViewStyle, 0)

        val title = typedArray.getString(1)
        val subtitle = typedArray.getString(0)
        val isChecked = typedArray.getBoolean(2, false)

        typedArray.recycle()

        LayoutInflater.from(context).inflate(R.layout.check_box_preference_layout, this)
        // The toggle goes through isChecked, so row clicks reach any listener set with
        // setOnCheckedChangeListener, as programmatic changes do.
        setOnClickListener {
            findViewById<SwitchCompat>(R.id.checkbox_preference_switch).isChecked = !findViewById<SwitchCompat>(R.id.checkbox_preference_switch).isChecked
        }

        findViewById<TextView>(R.id.checkbox_preference_title).text = title
        // A null subtitle leaves empty text; the view's visibility is not changed here.
        findViewById<TextView>(R.id.checkbox_preference_subtitle).text = subtitle
        // Set during construction, before any listener can be attached, so no change callback
        // fires for it.
        findViewById<SwitchCompat>(R.id.checkbox_preference_switch).isChecked = isChecked
    }

    fun setChecked(value: Boolean) {
        findViewById<SwitchCompat>(R.id.checkbox_preference_switch).isChecked = value
    }

    fun isChecked(): Boolean {
        return findViewById<SwitchCompat>(R.id.checkbox_preference_switch).isChecked
    }

    fun setOnCheckedChangeListener(listener: (CompoundButton?, Boolean) -> Unit) {
        findViewById<SwitchCompat>(R.id.checkbox_preference_switch).setOnCheckedChangeListener(listener)
    }
}
