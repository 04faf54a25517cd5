/*
 * Binds one application to an opener callback, giving a no-argument launch function.
 */
package com.bramerex.ui.launcher

import com.bramerex.models.Application

class LaunchAppAction(private val openApp: (Application) -> Unit, private val app: Application) :
    () -> Unit {
    override fun invoke() {
        openApp(app)
    }

}
