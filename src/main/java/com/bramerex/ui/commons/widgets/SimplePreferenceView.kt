/*
 * Shows a preference row with a title and subtitle taken from styled attributes. It also has an
 * optional icon that can be loaded from an app package name or hidden. The text is set once at
 * construction; setIcon and removeIcon only fill or hide the icon view in the inflated layout.
 */
package com.bramerex.ui.commons.widgets

import akme.gone
import akme.setImageByPackageName
import akme.visible

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bramerex.R

class SimplePreferenceView(context: Context, attrs: AttributeSet?) :
    FrameLayout(
        context, attrs,
        R.attr.simplePreferenceItemViewStyle
    ) {

    init {
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.SimplePreferenceItemView,
            R.attr.simplePreferenceItemViewStyle, 0
        )
        // Attributes are read by position in the SimplePreferenceItemView styleable: index 1 for
        // the title and 0 for the subtitle. Either one is null when it is not set.
        val title = array.getString(1)
        val subtitle = array.getString(0)
        array.recycle()

        // Inflating with this view as the root attaches the layout's children here, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.simple_preference_layout, this)

        val tvTitle = findViewById<TextView>(R.id.simple_preference_title).apply {
            text = title
        }
        val tvSubtitle = findViewById<TextView>(R.id.simple_preference_subtitle).apply {
            text = subtitle
        }
    }

    fun setIcon(packageName: String) {
        val glide = Glide.with(context)
        findViewById<ImageView>(R.id.simple_preference_icon).apply {
            glide.setImageByPackageName(this@SimplePreferenceView.context, this, packageName)
            // The icon is made visible after the load starts, which undoes an earlier removeIcon.
            visible()
        }
    }

    fun removeIcon() {
        findViewById<ImageView>(R.id.simple_preference_icon).gone()
    }
}
