/*
 * Fallback for a failed app launch: it logs the error and retries by package name, and if that
 * also fails it logs again and hands the app to the owner's flowError callback.
 */
package com.bramerex.ui.launcher

import akme.logE
import akme.unsafeRunAsyncWithException
import com.bramerex.models.Application
import com.bramerex.models.Commands

class FlowErrorHandler(private val owner: OpenAppAction, private val app: Application): (Throwable) -> Unit {
    override fun invoke(ex: Throwable) {
        "Error in ${app.name}".logE(ex)
        owner.activity.navigationStatelessModel.send(Commands.OpenAppByPackageNameCommand(app.packageName)).unsafeRunAsyncWithException {
            "Error loading packageName ${app.packageName}".logE(it)
            owner.flowError(app)
        }
    }
}
