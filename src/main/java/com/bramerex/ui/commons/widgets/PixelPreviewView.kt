/*
 * Pixel view that differs from PixelView only in reporting the preview type.
 */
package com.bramerex.ui.commons.widgets

import android.content.Context
import android.util.AttributeSet

class PixelPreviewView constructor(context: Context, attrs: AttributeSet?) :
    PixelView(context, attrs) {

    override val typeView = TypeView.PREVIEW

}
