// Stand-in for kotlin-android-extensions' synthetic accessors of layout color_view (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.color_view.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bramerex.R

val View.check_image: ImageView get() = findViewById(R.id.check_image)
val View.color_number: TextView get() = findViewById(R.id.color_number)
val View.color_image: View get() = findViewById(R.id.color_image)
