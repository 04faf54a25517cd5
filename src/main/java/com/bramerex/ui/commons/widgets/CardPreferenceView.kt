/*
 * Card-style preference row. The constructor reads title, subtitle, icon and image from styled
 * attributes, inflates card_preference_layout into itself and fills those child views. Setters
 * afterwards update the same child views by id. Child views given the content id go into the inner
 * content container, so XML can supply custom content below the header.
 */
package com.bramerex.ui.commons.widgets

import akme.Akme
import akme.fromHtmlCompat
import akme.getCompatDrawable
import akme.getCompatVectorDrawable
import akme.gone
import akme.visible

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView

import com.bramerex.R

class CardPreferenceView(context: Context, attrs: AttributeSet?) :
    CardView(context, attrs, R.attr.cardPreferenceItemViewStyle) {

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardPreferenceItemView,
            R.attr.cardPreferenceItemViewStyle, 0)

        val title = typedArray.getString(3)
        val subtitle = typedArray.getString(2)
        // Missing resources default to -1, and the checks below skip any id not greater than 0, so
        // an absent icon or image leaves the layout untouched.
        val icon = typedArray.getResourceId(0, -1)
        val image = typedArray.getResourceId(1, -1)

        typedArray.recycle()

        LayoutInflater.from(context).inflate(R.layout.card_preference_layout, this)
        if (icon > 0) {
            // The icon becomes the start compound drawable of the title, so it follows layout
            // direction.
            findViewById<TextView>(R.id.card_preference_title).setCompoundDrawablesRelativeWithIntrinsicBounds(resources.getCompatVectorDrawable(icon), null, null, null)
        }

        if (image > 0) {
            // The image view is only made visible here; without an image it keeps whatever
            // visibility the layout gives it.
            findViewById<ImageView>(R.id.card_preference_image).visible()
            findViewById<ImageView>(R.id.card_preference_image).setImageResource(image)
        }

        findViewById<TextView>(R.id.card_preference_title).text = title
        setSubtitle(subtitle)
    }

    // Children tagged with the content id go into the inner content container
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // LayoutInflater adds XML children only after this constructor has inflated
        // card_preference_layout, so the content LinearLayout is already present when they arrive;
        // the layout inflated in init itself goes through super.
        if (child != null && child.id == R.id.__card_preference_view_content)
            findViewById<LinearLayout>(R.id.card_preference_content).addView(child, index, params)
        else
            super.addView(child, index, params)
    }

    /**
     * Loads resIcon with getCompatVectorDrawable; setIcon below differs only in using
     * getCompatDrawable.
     */
    fun setVectorIcon(@DrawableRes resIcon: Int) {
        findViewById<TextView>(R.id.card_preference_title).setCompoundDrawablesRelativeWithIntrinsicBounds(resources.getCompatVectorDrawable(resIcon), null, null, null)
    }

    fun setIcon(@DrawableRes resIcon: Int) {
        findViewById<TextView>(R.id.card_preference_title).setCompoundDrawablesRelativeWithIntrinsicBounds(resources.getCompatDrawable(resIcon), null, null, null)
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.card_preference_title).text = title
    }

    fun setSubtitle(subtitle: String?) {
        // Null hides the subtitle view; any other string, including an empty one, shows it and is
        // parsed as HTML.
        when (subtitle) {
            null -> findViewById<TextView>(R.id.card_preference_subtitle).gone()
            else -> {
                findViewById<TextView>(R.id.card_preference_subtitle).visible()
                findViewById<TextView>(R.id.card_preference_subtitle).text = Akme.fromHtmlCompat(subtitle)
            }
        }
    }
}
