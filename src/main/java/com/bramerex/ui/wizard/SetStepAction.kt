/*
 * When invoked with a color, this action shows the wizard's next button tinted in that color. It
 * also installs a click handler that checks the current step before moving on. Step 1 requires a
 * name and saves it, step 2 requires selected apps, and step 4 checks permissions, while other
 * steps skip the checks. Passing moves to step number plus one through setStep.
 */
package com.bramerex.ui.wizard

import akme.checkDrawOverlayPermission
import akme.checkStoredPermission
import akme.checkUsageStatsPermission
import akme.longSnackbar
import akme.unsafeRunAsyncWithLog
import akme.visible

import android.content.res.ColorStateList

import com.bramerex.R
import com.bramerex.models.Commands
import com.bramerex.ui.preferences.adapters.AppsAdapter

import kotlinx.android.synthetic.main.activity_wizard.*

class SetStepAction(val activity: WizardActivity, val number: Int) : (Int) -> Unit {
    override fun invoke(color: Int) {
        activity.wizard_content_next_button.visible()
        activity.wizard_content_next_button.backgroundTintList =
                ColorStateList.valueOf(color)
        activity.wizard_content_next_button.setOnClickListener {
            // Any failed check clears this flag, so the wizard stays on the current step.
            var next = true
            when (number) {
                1 -> {
                    if (activity.wizard_content_step_1_name_text.text?.isEmpty() == true) {
                        activity.wizard_content.longSnackbar(R.string.wizard_empty_name)
                        next = false
                    } else {
                        // The name is kept on the activity so that the step 2 empty-selection
                        // message can include it.
                        activity.name = activity.wizard_content_step_1_name_text.text.toString()
                        activity.repositoryModel.send(Commands.SaveKidNameCommand(activity.name)).unsafeRunAsyncWithLog()
                    }
                }
                2 -> {
                    // This blocks only when the adapter is an AppsAdapter with an empty selection.
                    // A different adapter or a null selection lets the step pass.
                    if ((activity.wizard_content_step_2.adapter as? AppsAdapter)?.selected?.size == 0) {
                        activity.wizard_content.longSnackbar(activity.getString(R.string.wizard_empty_apps,
                                activity.name))
                        next = false
                    }
                }
                4 -> {
                    if (activity.firstTryForPermissions &&
                            (!activity.checkUsageStatsPermission() ||
                                    !activity.checkDrawOverlayPermission() ||
                                    !activity.checkStoredPermission())) {
                        // Only the first tap with a missing permission is blocked. Clearing this
                        // flag lets the next tap advance even if permissions are still missing.
                        activity.firstTryForPermissions = false
                        activity.wizard_content.longSnackbar(R.string.wizard_need_all_permissions)
                        next = false
                    }
                }
            }
            if (next) {
                activity.setStep(number + 1)
            }
        }
    }

}
