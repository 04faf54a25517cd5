/*
 * Prepares the launcher grid with the same bottom padding on the recycler and the optional message
 * view, a fixed size, and centring for spanCount columns of iconSize.
 */
package com.bramerex.ui.launcher

import androidx.recyclerview.widget.RecyclerView
import com.bramerex.ui.commons.decorations.CenteringDecoration
import com.bramerex.ui.commons.widgets.LauncherMessageView

internal fun RecyclerView.adjustRecyclerAction(messageView: LauncherMessageView?, fakeBottomSpaceSize: Int, spanCount: Int, iconSize: Int) {
    val recycler = this
    recycler.setPadding(0, 0, 0, fakeBottomSpaceSize)
    recycler.setHasFixedSize(true)
    recycler.addItemDecoration(CenteringDecoration(spanCount, iconSize))
    messageView?.setPadding(0, 0, 0, fakeBottomSpaceSize)
}
