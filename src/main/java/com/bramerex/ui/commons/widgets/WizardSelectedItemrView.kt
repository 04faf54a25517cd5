/*
 * A LinearLayout showing one selectable square thumbnail with a check overlay on top. The image
 * comes from either a file path, cropped to a fixed pixel size, or a drawable resource. swapCheck
 * flips the selection state, shows or hides the overlay, and dims the image to match.
 */
package com.bramerex.ui.commons.widgets

import akme.gone
import akme.tint
import akme.toPx
import akme.visible

import android.content.Context
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout

import com.bramerex.R

class WizardSelectedItemrView : LinearLayout {

    /**
     * Edge length in pixels of the square thumbnail; it is computed from 52 by toPx in the
     * constructor and used only by setImage(file).
     */
    private val size: Int

    /**
     * Starts unselected, which matches the check overlay being hidden in the constructor.
     */
    private var check = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.wizard_selected_item, this)
        size = resources.toPx(52f)

        findViewById<ImageView>(R.id.wizard_item_check).tint(R.color.colorDarkTheme5)
        findViewById<ImageView>(R.id.wizard_item_check).gone()
    }

    fun setImage(file: String) {
        val image = BitmapFactory.decodeFile(file)
        // Crops the decoded bitmap around its centre and scales it to size by size pixels.
        val ready = ThumbnailUtils.extractThumbnail(image, size, size)
        findViewById<ImageView>(R.id.wizard_item_image).setImageBitmap(ready)
    }

    fun setImage(res: Int) {
        findViewById<ImageView>(R.id.wizard_item_image).setImageResource(res)
    }

    fun isChecked(): Boolean = check

    /**
     * Returns the new state. When the item is checked, the image alpha drops to 0.3 so the overlay
     * stands out; when unchecked, alpha is 1.
     */
    fun swapCheck(): Boolean {
        check = !check

        findViewById<ImageView>(R.id.wizard_item_check).visible(check)
        findViewById<ImageView>(R.id.wizard_item_image).alpha = if (check) 0.3f else 1f

        return check
    }

}
