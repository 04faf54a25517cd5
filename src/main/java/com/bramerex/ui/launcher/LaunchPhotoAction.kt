/*
 * Calls openPhoto with the position fixed at construction.
 */
package com.bramerex.ui.launcher

class LaunchPhotoAction(private val openPhoto:(Int)->Unit, private val position:Int):()->Unit{
    override fun invoke() {
        openPhoto(position)
    }

}
