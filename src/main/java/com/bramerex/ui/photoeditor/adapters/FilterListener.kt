package com.bramerex.ui.photoeditor.adapters

import ja.burhanrashid52.photoeditor.PhotoFilter

/**
 * Receives the filter tapped in FilterViewAdapter.
 */
interface FilterListener {
    fun onFilterSelected(photoFilter: PhotoFilter?)
}
