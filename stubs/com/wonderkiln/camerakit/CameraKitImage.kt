// Stand-in for CameraKit's CameraKitImage (com.wonderkiln.camerakit, not served): the picture a
// capture produced. Only the members the project calls.
package com.wonderkiln.camerakit

import android.graphics.Bitmap

class CameraKitImage(val bitmap: Bitmap)
