/*
 * Row view with a title and a value, both read from XML attributes at construction; the value's
 * text and colour can be changed later.
 */
package com.bramerex.ui.commons.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.bramerex.R

class PreferenceItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, R.attr.preferenceItemViewStyle) {

    init {
        // preferenceItemViewStyle supplies theme defaults for any attributes the layout XML leaves
        // unset.
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.PreferenceItemView,
            R.attr.preferenceItemViewStyle,
            0
        )

        // Indexes 0 and 1 follow the attribute order of the PreferenceItemView styleable; a
        // missing attribute yields null, which leaves that TextView empty.
        val attrTitle = typedArray.getString(0)
        val attrValue = typedArray.getString(1)

        // Recycled once both strings are read, because the typed array must not be used after
        // recycle.
        typedArray.recycle()
        LayoutInflater.from(context).inflate(R.layout.preference_item_layout, this)
        findViewById<TextView>(R.id.preference_item_title).text = attrTitle
        findViewById<TextView>(R.id.preference_item_value).text = attrValue
    }

    fun setValue(value: String) {
        findViewById<TextView>(R.id.preference_item_value).text = value
    }

    fun setValueColor(color: Int) {
        findViewById<TextView>(R.id.preference_item_value).setTextColor(color)
    }
}
