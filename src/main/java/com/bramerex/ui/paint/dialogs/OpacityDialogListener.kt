/*
 * Receives each seek bar progress value from OpacityDialogFragment.
 */
package com.bramerex.ui.paint.dialogs

interface OpacityDialogListener {
    fun loadOpacity(alpha: Int)
}
