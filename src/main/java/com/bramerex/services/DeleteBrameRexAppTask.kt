/*
 * Deletes every stored BrameRex app row whose code equals the code of the given app's
 * typeApplication.
 */
package com.bramerex.services

import com.bramerex.models.BrameRexAppRepository
import com.bramerex.models.BrameRexApplication
import com.vicpin.krealmextensions.delete

internal class DeleteBrameRexAppTask(private val app: BrameRexApplication) : () -> Unit {
    override fun invoke() {
        BrameRexAppRepository().delete {
            equalTo("code", app.typeApplication.code)
        }
    }
}
