/*
 * Click handler for a wizard photo tile: tapping an unchecked tile saves the image at the given
 * URI through the gallery dialog model, then reloads the wizard photos through the wizard model.
 * Both sends run in order inside one asynchronous IO binding.
 */
package com.bramerex.ui.wizard

import akme.toast
import akme.unsafeRunAsyncWithLog

import android.net.Uri
import android.view.View
import android.widget.LinearLayout

import arrow.effects.extensions.io.monad.binding

import com.bramerex.R
import com.bramerex.models.Commands
import com.bramerex.ui.commons.widgets.WizardSelectedItemrView

class PhotoClickListener(private val photoView: WizardSelectedItemrView,
                         private val uri: Uri,
                         private val activity: WizardActivity,
                         private val paramsInlined: LinearLayout.LayoutParams): View.OnClickListener {
    override fun onClick(p0: View?) {
        // Saving runs only if the tile is unchecked and swapCheck returns true; in every other
        // case the remove-photos toast is shown.
        if (!photoView.isChecked() && photoView.swapCheck()) {
            binding {
                // A null stream from the resolver becomes an empty list rather than failing.
                val input = listOfNotNull(activity.contentResolver.openInputStream(uri))
                //Saving image, then reloading the wizard photos
                activity.galleryDialogModel.send(Commands.SavePhotoCommand(inputStream = input)).bind()
                activity.wizardModel.send(Commands.LoadPhotosCommand()).bind()
            }.unsafeRunAsyncWithLog()
        } else {
            activity.toast(R.string.wizard_remove_photos_message)
        }
    }

}
