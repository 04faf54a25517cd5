/*
 * Both overrides use the same test, an adapter position below itemCount - 1, so onDraw paints the
 * line_divider drawable exactly into the gap that getItemOffsets reserved under each item.
 */
package com.bramerex.ui.commons.decorations

import akme.getCompatDrawable
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R

/**
 * Draws a horizontal line under every item but the last, across the list's padded width.
 */
class DividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val divider: Drawable = context.resources.getCompatDrawable(R.drawable.line_divider)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        // NO_POSITION marks a view with no adapter position yet, such as one being removed. With 3
        // items last is 2, so positions 0 and 1 get a bottom offset and 2 gets none; with no
        // adapter or no items last is -1, so no item gets an offset.
        if (position != RecyclerView.NO_POSITION && position < last) {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val last = (parent.adapter?.itemCount ?: 0) - 1

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= last) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Adding translationY keeps the line attached to its item while the item animates.
            val top = child.bottom + params.bottomMargin + Math.round(child.translationY)
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
