// Stand-in for CameraKit's CameraKitEvent (com.wonderkiln.camerakit, not served): an event of the
// camera device, named by its type. Only the members the project calls.
package com.wonderkiln.camerakit

open class CameraKitEvent(val type: String) {

    companion object {
        const val TYPE_CAMERA_OPEN = "CameraKitEvent.CAMERA_OPEN"
        const val TYPE_CAMERA_CLOSE = "CameraKitEvent.CAMERA_CLOSE"
        const val TYPE_ERROR = "CameraKitError"
    }
}
