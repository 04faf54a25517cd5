/*
 * Removes every app row that matches both the package name and the class name, across all groups
 * and kids, when the task is invoked.
 */
package com.bramerex.services

import com.bramerex.models.AppRepository
import com.vicpin.krealmextensions.delete

internal class DeleteAppInAllGroupsTask(private val packageName: String, private val className: String) : () -> Unit {
    override fun invoke() {
        AppRepository().delete {
            equalTo("packageName", packageName)
            equalTo("className", className)
        }
    }
}
