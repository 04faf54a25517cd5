package com.bramerex.ui.launcher

import akme.logE
import akme.unsafeRunAsyncWithException
import com.bramerex.models.Commands

class LoadApps2ItemError(private val owner: LoadApps2Item): (Throwable) -> Unit {
    override fun invoke(ex: Throwable) {
        "Error in ${owner.app.name}".logE(ex)
        // Falls back to opening by package name; if that also fails, the error flow runs.
        owner.owner.activity.navigationStatelessModel.send(Commands.OpenAppByPackageNameCommand(owner.app.packageName)).unsafeRunAsyncWithException {
            "Error loading packageName ${owner.app.packageName}".logE(it)
            owner.owner.flowError(owner.app)
        }
    }
}
