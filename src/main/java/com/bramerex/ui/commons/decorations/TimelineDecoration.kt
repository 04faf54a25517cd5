/*
 * Draws a vertical divider line behind the list on each draw pass. It spans the parent's padded
 * height at a fixed horizontal position, computed by toPx from 35. The line's width comes from the
 * drawable's intrinsic width.
 */
package com.bramerex.ui.commons.decorations

import akme.getCompatDrawable
import akme.toPx
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R

class TimelineDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val divider: Drawable = context.resources.getCompatDrawable(R.drawable.line_divider)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val paddingTop = parent.paddingTop
        val paddingBottom = parent.height - parent.paddingBottom

        val childCount = parent.childCount

        for (position in 0 until childCount) {
            val startX = parent.context.resources.toPx(35f)
            val endX = startX + divider.intrinsicWidth

            // The bounds do not depend on the child, so each pass of the loop places the line at
            // the same spot.
            divider.setBounds(startX, paddingTop, endX, paddingBottom)
            divider.draw(c)
        }
    }
}
