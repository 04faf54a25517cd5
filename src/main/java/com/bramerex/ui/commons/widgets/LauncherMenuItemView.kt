/*
 * Builds a menu row with an icon, a title and a premium badge. The icon and title are read from
 * XML attributes when the row is inflated, and callers can replace them later. An enabled flag
 * dims the row to half opacity and gates clicks registered through setOnClickSecureListener. That
 * listener checks the flag on every click, so later toggles take effect without registering the
 * listener again.
 */
package com.bramerex.ui.commons.widgets

import akme.getCompatVectorDrawable
import akme.visible

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bramerex.R

class LauncherMenuItemView(context: Context,
                           attrs: AttributeSet?) : LinearLayout(context, attrs, R.attr
                                                                        .launcherMenuItemStyle) {

    /**
     * Starts true, so clicks pass through until setEnableItem(false) is called.
     */
    private var enableItem = true

    init {
        LayoutInflater.from(context).inflate(R.layout.launcher_menu_item_layout, this)

        context.obtainStyledAttributes(attrs, R.styleable.LauncherMenuItemView,
                                       R.attr.launcherMenuItemStyle, 0)
                .apply {
                    // styleable index 1 holds the title, index 0 the icon
                    val title = getString(1)
                    // If the icon attribute is absent, -1 is passed on to getCompatVectorDrawable
                    // as the resource id.
                    val icon = getResourceId(0, -1)
                    val iconFin = resources.getCompatVectorDrawable(icon)
                    // Both values are read before recycling, so the typed array is no longer
                    // needed when the views are filled in below.
                    recycle()

                    findViewById<ImageView>(R.id.launcher_menu_item_icon).setImageDrawable(iconFin)
                    findViewById<TextView>(R.id.launcher_menu_item_title).setText(title)
                }
    }

    fun setIcon(iconResId: Int) {
        findViewById<ImageView>(R.id.launcher_menu_item_icon).setImageDrawable(
                resources.getCompatVectorDrawable(iconResId))
    }

    fun setTitle(res: Int){
        findViewById<TextView>(R.id.launcher_menu_item_title).text = resources.getString(res)
    }


    fun setPremium(premium: Boolean) {
        findViewById<ImageView>(R.id.launcher_menu_item_premium).visible(!premium)
    }

    /**
     * Only the alpha changes here; the row still receives clicks, and only listeners set through
     * setOnClickSecureListener ignore them while it is disabled.
     */
    fun setEnableItem(enable: Boolean) {
        enableItem = enable
        if (enableItem) {
            findViewById<ImageView>(R.id.launcher_menu_item_icon).alpha = 1f
            findViewById<TextView>(R.id.launcher_menu_item_title).alpha = 1f
        } else {
            findViewById<ImageView>(R.id.launcher_menu_item_icon).alpha = 0.5f
            findViewById<TextView>(R.id.launcher_menu_item_title).alpha = 0.5f
        }
    }

    fun isEnableItem(): Boolean {
        return enableItem
    }

    fun setOnClickSecureListener(click: () -> Unit) {
        // Replaces any listener previously set on this view; the wrapped lambda runs only while
        // enableItem is true at the moment of the click.
        this.setOnClickListener {
            if (enableItem) {
                click.invoke()
            }
        }
    }
}
