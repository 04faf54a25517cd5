package com.bramerex.ui.paint.dialogs

import com.byox.drawview.enums.DrawingTool

/**
 * Interface, where the hosting activity receives the tool chosen in [ToolDialogFragment]. */
interface ToolDialogListener {

    /**
     * Methods*/
    fun loadTool(tool: DrawingTool)
}
