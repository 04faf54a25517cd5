package com.bramerex.ui.launcher

import androidx.recyclerview.widget.RecyclerView
import com.bramerex.ui.commons.decorations.CenteringDecoration
import com.bramerex.ui.commons.widgets.LauncherMessageView

internal object AdjustViewsAction: (RecyclerView, LauncherMessageView?, Int, Int, Int) -> Unit {

    override fun invoke(recycler: RecyclerView, messageView: LauncherMessageView?, fakeBottomSpaceSize: Int, padding: Int, added: Int) {
        // Bottom padding reserves fakeBottomSpaceSize below the list, and the message view gets
        // the same value so both leave the same space.
        recycler.setPadding(0, 0, 0, fakeBottomSpaceSize)
        recycler.setHasFixedSize(true)
        recycler.addItemDecoration(CenteringDecoration(padding, added))
        messageView?.setPadding(0, 0, 0, fakeBottomSpaceSize)
    }
}
