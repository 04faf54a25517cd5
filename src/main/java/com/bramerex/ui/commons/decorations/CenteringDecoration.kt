/*
 * Gives every item in a grid the same offsets: a fixed side padding and a vertical gap that
 * spreads the parent's spare height evenly around the rows of icons. The offsets are worked out
 * once, from the parent's size at the first offset request. They are then copied into each item's
 * rect.
 */
package com.bramerex.ui.commons.decorations

import akme.toPx
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import kotlin.math.max

class CenteringDecoration(private val spanCount: Int, private val iconSize: Int) : RecyclerView.ItemDecoration() {

    private val offsets: Rect = Rect()
    private var initialized: Boolean = false

    override fun getItemOffsets(outRect: Rect,
                                view: View,
                                parent: RecyclerView,
                                state: RecyclerView.State) {
        // The offsets are computed only on the first call and then reused, so later changes to the
        // parent's height or padding do not alter them.
        if (!initialized) {
            calculateOffsets(parent)
        }
        outRect.set(offsets)
    }

    private fun calculateOffsets(parent: View) {
        val horizontalOffset = parent.resources.getDimensionPixelSize(R.dimen.padding_grid)
        val minimumVerticalOffset = parent.resources.toPx(4f)

        offsets.left = horizontalOffset
        offsets.right = horizontalOffset
        // Spread the height left over by the icons evenly above and below each row
        val availableHeight = parent.height - parent.paddingTop - parent.paddingBottom
        // The gap goes above and below each row, so the spare height is split into spanCount * 2
        // parts. For example, height 1000, iconSize 200 and spanCount 3 give (1000 - 600) / 6 = 66
        // with integer division. When the icons overflow, the negative result falls back to the
        // minimum.
        offsets.top = max(minimumVerticalOffset, (availableHeight - (iconSize * spanCount)) / (spanCount * 2))
        offsets.bottom = offsets.top

        initialized = true

    }

}
