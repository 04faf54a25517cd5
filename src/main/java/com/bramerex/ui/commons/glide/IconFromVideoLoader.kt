/*
 * Glide model loader that reduces a video Uri to its path string, which becomes the data for the
 * paired decoder. It holds no resources, so cleanup and cancel are empty.
 */
package com.bramerex.ui.commons.glide

import android.net.Uri

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader

class IconFromVideoLoader : ModelLoader<Uri, String> {
    override fun getResourceFetcher(model: Uri, width: Int, height: Int): DataFetcher<String> {
        return InnerDataFetcher(model)
    }

    inner class InnerDataFetcher(val model: Uri) : DataFetcher<String> {

        override fun cleanup() {}

        override fun getId(): String {
            // A null path becomes the empty string, so every uri without a path shares one cache
            // key.
            return model.path?.toString() ?: ""
        }

        override fun cancel() {

        }

        override fun loadData(priority: Priority): String {
            // Uses the same fallback as getId, so the data and the cache key are always the same
            // string.
            return model.path ?: ""
        }
    }
}
