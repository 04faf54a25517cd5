/*
 * Receives the converted stroke width chosen in BrushDialogFragment.
 */
package com.bramerex.ui.paint.dialogs

interface BrushDialogListener {
    fun loadWidth(width: Int)
}
