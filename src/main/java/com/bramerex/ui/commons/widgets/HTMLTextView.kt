/*
 * A TextView that parses its text from the layout as HTML through Akme.fromHtmlCompat, once at
 * construction; later setText calls are not parsed.
 */
package com.bramerex.ui.commons.widgets

import akme.Akme
import akme.fromHtmlCompat
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.bramerex.R

@SuppressLint("AppCompatCustomView")
class HTMLTextView
constructor(context: Context, attrs: AttributeSet?
) : TextView(context, attrs, R.attr.checkTextItemStyle) {

    init {
        this.text = Akme.fromHtmlCompat(text.toString())
    }

}
