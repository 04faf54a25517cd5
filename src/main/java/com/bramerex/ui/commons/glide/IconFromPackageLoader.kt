/*
 * Glide model loader that passes a String model through unchanged, so a paired decoder does the
 * real work. Nothing is opened, so cleanup and cancel have nothing to do.
 */
package com.bramerex.ui.commons.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader

class IconFromPackageLoader : ModelLoader<String, String> {
    override fun getResourceFetcher(model: String, width: Int, height: Int): DataFetcher<String> {
        return InnerDataFetcher(model)
    }

    inner class InnerDataFetcher(val model: String) : DataFetcher<String> {
        override fun cleanup() {}

        override fun getId(): String {
            // The id is the model text itself, so equal models map to one cache key.
            return "$model"
        }

        override fun cancel() {}

        override fun loadData(priority: Priority): String {
            return model
        }
    }
}
