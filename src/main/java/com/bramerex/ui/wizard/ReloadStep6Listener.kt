/*
 * Click handler for the step 6 default-video tile: when the tile is unchecked and swapCheck
 * returns true, it saves a fixed online video, titled from a string resource, through the
 * repository model. It then reloads the wizard videos. Both sends run in order in one asynchronous
 * IO binding, and any other click does nothing.
 */
package com.bramerex.ui.wizard

import akme.unsafeRunAsyncWithLog

import android.view.View

import arrow.effects.extensions.io.monad.binding

import com.bramerex.R
import com.bramerex.models.Commands

import kotlinx.android.synthetic.main.activity_wizard.*

class ReloadStep6Listener(private val activity: WizardActivity) : View.OnClickListener {
    override fun onClick(p0: View?) {
        if (!activity.wizard_content_step_6_big_buck.isChecked() && activity.wizard_content_step_6_big_buck.swapCheck()) {
            binding {
                //Saving default video
                activity.repositoryModel.send(Commands
                        .SaveUrlOnlineVideoCommand(activity.getString(R.string.wizard_big_buck_bunny),
                                "http://download.blender.org/peach/bigbuckbunny_movies/BigBuckBunny_640x360.m4v")).bind()
                //Reload view
                activity.wizardModel.send(Commands.LoadVideosCommand()).bind()
            }.unsafeRunAsyncWithLog()
        }
    }

}
