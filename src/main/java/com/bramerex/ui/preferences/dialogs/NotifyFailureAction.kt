/*
 * Turns a Throwable into a DefaultFailedNotification on the fragment's templateDialogModel and
 * starts it with unsafeRunAsyncWithLog.
 */
package com.bramerex.ui.preferences.dialogs

import akme.unsafeRunAsyncWithLog
import com.bramerex.models.Notifications

class NotifyFailureAction(private val fragment: TemplatePaintDialogFragment) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = fragment.templateDialogModel.notification(Notifications.DefaultFailedNotification(throwable)).unsafeRunAsyncWithLog()
}
