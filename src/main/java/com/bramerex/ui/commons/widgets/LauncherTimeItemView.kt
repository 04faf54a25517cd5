/*
 * Displays a fixed title read from XML attributes next to a value that callers replace with text
 * or with a dash placeholder.
 */
package com.bramerex.ui.commons.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.bramerex.R

class LauncherTimeItemView(context: Context,
                                 attrs: AttributeSet?) : LinearLayout(context, attrs, R.attr
                                                                              .launcherTimeItemStyle) {

    init {
        LayoutInflater.from(context).inflate(R.layout.launcher_time_item_layout, this)

        context.obtainStyledAttributes(attrs, R.styleable.LauncherTimeItemView,
                                       R.attr.launcherTimeItemStyle, 0)
                .apply {
                    // styleable index 0 holds the title
                    val title = getString(0)
                    // The title string is extracted before recycling, so it stays usable for the
                    // setText call that follows.
                    recycle()
                    findViewById<TextView>(R.id.launcher_time_item_title).setText(title)
                }
    }

    fun setValue(text: String) {
        findViewById<TextView>(R.id.launcher_time_item_value).setText(text)
    }

    fun setValueEmpty(){
        // Replaces any earlier value with a fixed dash placeholder rather than leaving stale text.
        findViewById<TextView>(R.id.launcher_time_item_value).setText("--:--")
    }
}
