// Stand-in for CameraKit's CameraKitError (com.wonderkiln.camerakit, not served): an error event of
// the camera device with its message. Only the members the project calls.
package com.wonderkiln.camerakit

class CameraKitError(val message: String) : CameraKitEvent(TYPE_ERROR)
