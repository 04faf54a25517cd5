// Stand-in for kotlin-android-extensions' synthetic accessors of layout camera (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.camera

import android.app.Activity
import android.widget.ImageButton
import android.widget.ProgressBar
import com.bramerex.R
import com.wonderkiln.camerakit.CameraView

val Activity.camera_view: CameraView get() = findViewById(R.id.camera_view)
val Activity.camera_button: ImageButton get() = findViewById(R.id.camera_button)
val Activity.camera_front_back: ImageButton get() = findViewById(R.id.camera_front_back)
val Activity.camera_photo_video: ImageButton get() = findViewById(R.id.camera_photo_video)
val Activity.camera_progress_bar: ProgressBar get() = findViewById(R.id.camera_progress_bar)
