// Stand-in for CameraKit's CameraKitVideo (com.wonderkiln.camerakit, not served): the file a video
// recording was written to. Only the members the project calls.
package com.wonderkiln.camerakit

import java.io.File

class CameraKitVideo(val videoFile: File)
