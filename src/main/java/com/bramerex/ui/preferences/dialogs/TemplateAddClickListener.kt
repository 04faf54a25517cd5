/*
 * Handles clicks on the add-template button by choosing one of three paths. Premium opens
 * goToNewTemplate directly. Otherwise goToNewTemplateWithAd opens at once when isRewardAlertShowed
 * is true. Failing both, an alert with the templates and reset_minutes texts comes first, and its
 * callback calls setRewardAlert before opening. With no activity attached, the click only calls
 * logD.
 */
package com.bramerex.ui.preferences.dialogs

import akme.isRewardAlertShowed
import akme.logD
import akme.setRewardAlert
import akme.showAlert

import android.view.View

import com.bramerex.R

class TemplateAddClickListener(
    private val fragment: TemplatePaintDialogFragment,
    private val isPremium: Boolean
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.activity?.let {
            if (isPremium) {
                fragment.goToNewTemplate()
            } else if (it.isRewardAlertShowed()) {
                fragment.goToNewTemplateWithAd()
            } else {
                it.showAlert(
                    fragment.getString(R.string.templates),
                    fragment.getString(R.string.reset_minutes),
                    true,
                    {
                        it.setRewardAlert()
                        fragment.goToNewTemplateWithAd()
                    }
                )
            }
        } ?: "Activity is null".logD()
    }
}
