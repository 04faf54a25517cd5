/*
 * Removes only the app rows that match the given app's package name, class name and group id
 * together, so its copies in other groups stay.
 */
package com.bramerex.services

import com.bramerex.models.AppRepository
import com.bramerex.models.Application
import com.vicpin.krealmextensions.delete

internal class DeleteAppTask(private val app: Application) : () -> Unit {
    override fun invoke() {
        AppRepository().delete {
            equalTo("packageName", app.packageName)
            equalTo("className", app.className)
            equalTo("groupId", app.groupId)
        }
    }
}
