/*
 * Builds a row of numbered ColorView swatches from colour strings and keeps one checked at a time.
 * The picked index is reported through a callback.
 */
package com.bramerex.ui.commons.widgets

import akme.zipIndex

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout

class SelectColorsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun setColors(
        colors: List<String>,
        onSelectedColor: (n: Int) -> Unit
    ) {
        // Existing swatches are removed first, so a repeated call replaces the set instead of
        // appending to it.
        removeAllViews()
        colors.zipIndex().map { (color, n) ->
            val view = ColorView(context).apply {
                setColor(Color.parseColor(color))
                // The shown number is 1-based, while onSelectedColor receives the 0-based index n.
                setNumber(n + 1)
                setOnClickListener {
                    for (i in 0 until this@SelectColorsView.childCount) {
                        val childAt = this@SelectColorsView.getChildAt(i)
                        (childAt as? ColorView)?.checked = false
                    }
                    checked = true
                    onSelectedColor(n)
                }
            }
            addView(view)
            // The first swatch starts checked without calling onSelectedColor.
            if (n == 0) {
                view.checked = true
            }
        }
    }

    fun setFinished(index: Int) {
        // getChildAt returns null for an index out of range, so the safe cast turns such a call
        // into a no-op.
        val childAt = getChildAt(index)
        (childAt as? ColorView)?.finished = true
    }
}
