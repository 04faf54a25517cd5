// Stand-in for DrawView's (com.byox.drawview) BackgroundScale enum: how the background image is fitted.
package com.byox.drawview.enums

enum class BackgroundScale {
    /** The whole image is shown, scaled down to fit inside the view and centred. */
    CENTER_INSIDE
}
