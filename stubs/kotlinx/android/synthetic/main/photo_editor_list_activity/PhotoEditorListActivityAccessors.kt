// Stand-in for kotlin-android-extensions' synthetic accessors of layout photo_editor_list_activity (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.photo_editor_list_activity

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.ui.commons.widgets.MessageView

/**
 * Calls findViewById on every read, unlike the plugin's Activity accessors, which cache each view
 * found.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbar_root: FrameLayout get() = findViewById(R.id.toolbar_root)
val Activity.toolbar_monster: ImageView get() = findViewById(R.id.toolbar_monster)
val Activity.photos_editor_message: MessageView get() = findViewById(R.id.photos_editor_message)
val Activity.photos_editor_recycler: RecyclerView get() = findViewById(R.id.photos_editor_recycler)
val Activity.photos_editor_progress_bar: ProgressBar get() = findViewById(R.id.photos_editor_progress_bar)
