/*
 * Glide model loader for Int resource ids that passes the id through as its data. The icon
 * decoders keyed on Int do the drawing.
 */
package com.bramerex.ui.commons.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader

class IconFromResourceLoader : ModelLoader<Int, Int> {
    override fun getResourceFetcher(model: Int, width: Int, height: Int): DataFetcher<Int> {
        return InnerDataFetcher(model)
    }

    inner class InnerDataFetcher(val model: Int) : DataFetcher<Int> {
        override fun cleanup() {}

        override fun getId(): String {
            // Uses the id's decimal text as the key; for example, 42 gives "42".
            return "$model"

        }

        override fun cancel() {}

        override fun loadData(priority: Priority): Int {
            // No I/O happens here, so cancel and cleanup have nothing to undo.
            return model
        }
    }
}
