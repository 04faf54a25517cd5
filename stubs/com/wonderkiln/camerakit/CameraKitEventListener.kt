// Stand-in for CameraKit's CameraKitEventListener (com.wonderkiln.camerakit, not served): the
// callbacks of a CameraView. Only the members the project calls.
package com.wonderkiln.camerakit

interface CameraKitEventListener {
    fun onEvent(event: CameraKitEvent?)
    fun onError(error: CameraKitError?)
    fun onImage(image: CameraKitImage?)
    fun onVideo(video: CameraKitVideo?)
}
