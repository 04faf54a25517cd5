// Stand-in for kotlin-android-extensions' synthetic accessors of layout paint_list_activity (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.paint_list_activity

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.ui.commons.widgets.MessageView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Calls findViewById on every read, unlike the plugin's Activity accessors, which cache each view
 * found.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbar_root: FrameLayout get() = findViewById(R.id.toolbar_root)
val Activity.toolbar_monster: ImageView get() = findViewById(R.id.toolbar_monster)
val Activity.paint_message: MessageView get() = findViewById(R.id.paint_message)
val Activity.paint_template_button: FloatingActionButton get() = findViewById(R.id.paint_template_button)
val Activity.paint_recycler: RecyclerView get() = findViewById(R.id.paint_recycler)
val Activity.paint_progress_bar: ProgressBar get() = findViewById(R.id.paint_progress_bar)
