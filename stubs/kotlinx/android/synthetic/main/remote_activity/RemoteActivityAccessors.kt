// Stand-in for kotlin-android-extensions' synthetic accessors of layout remote_activity (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.remote_activity

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.ui.commons.widgets.MessageView
import com.bramerex.ui.commons.widgets.QRView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.qr_message: TextView get() = findViewById(R.id.qr_message)
val Activity.qr_image: QRView get() = findViewById(R.id.qr_image)
val Activity.remote_recycler: RecyclerView get() = findViewById(R.id.remote_recycler)
val Activity.remote_progress_bar: ProgressBar get() = findViewById(R.id.remote_progress_bar)
val Activity.remote_message: MessageView get() = findViewById(R.id.remote_message)
