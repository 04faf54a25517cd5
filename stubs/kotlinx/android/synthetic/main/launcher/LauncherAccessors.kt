// Stand-in for kotlin-android-extensions' synthetic accessors of layout launcher (the Gradle plugin no longer exists): findViewById by the same id.
package kotlinx.android.synthetic.main.launcher

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.R
import com.bramerex.ui.commons.widgets.LauncherHeaderView
import com.bramerex.ui.commons.widgets.LauncherIconView
import com.bramerex.ui.commons.widgets.LauncherMenuItemView
import com.bramerex.ui.commons.widgets.LauncherMessageView
import com.bramerex.ui.commons.widgets.LauncherTimeItemView
import com.bramerex.ui.commons.widgets.LauncherWorkspace
import com.bramerex.ui.commons.widgets.PinView

/**
 * Calls findViewById on every read, as do the other accessors below, unlike the plugin's Activity
 * accessors, which cache each view after its first lookup; keep the result in a local when reading
 * it repeatedly.
 */
val Activity.apps_recycler: RecyclerView get() = findViewById(R.id.apps_recycler)
val Activity.photos_recycler: RecyclerView get() = findViewById(R.id.photos_recycler)
val Activity.videos_recycler: RecyclerView get() = findViewById(R.id.videos_recycler)
val Activity.photos_message: LauncherMessageView get() = findViewById(R.id.photos_message)
val Activity.videos_message: LauncherMessageView get() = findViewById(R.id.videos_message)

val Activity.launcher_message_content: FrameLayout get() = findViewById(R.id.launcher_message_content)
val Activity.launcher_message_complete: LauncherMessageView get() = findViewById(R.id.launcher_message_complete)
val Activity.launcher_header: LauncherHeaderView get() = findViewById(R.id.launcher_header)
// Lives in layout launcher_header, which LauncherHeaderView inflates into the launcher.
val Activity.launcher_header_monster_content: View get() = findViewById(R.id.launcher_header_monster_content)
val Activity.launcher_content: LinearLayout get() = findViewById(R.id.launcher_content)
val Activity.launcher_bottom_content: NestedScrollView get() = findViewById(R.id.launcher_bottom_content)

val Activity.launcher_workspaces: LauncherWorkspace get() = findViewById(R.id.launcher_workspaces)
val Activity.icon_apps: LauncherIconView get() = findViewById(R.id.icon_apps)
val Activity.icon_photos: LauncherIconView get() = findViewById(R.id.icon_photos)
val Activity.icon_videos: LauncherIconView get() = findViewById(R.id.icon_videos)
val Activity.top_icons: LinearLayout get() = findViewById(R.id.top_icons)

val Activity.pin_layout: FrameLayout get() = findViewById(R.id.pin_layout)
val Activity.pin_menu: LinearLayout get() = findViewById(R.id.pin_menu)
val Activity.pin_keyboard: PinView get() = findViewById(R.id.pin_keyboard)

val Activity.menu_launcher_full_access: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_full_access)
val Activity.menu_launcher_add_time: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_add_time)
val Activity.menu_launcher_google_play: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_google_play)
val Activity.menu_launcher_settings_android: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_settings_android)
val Activity.menu_launcher_settings: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_settings)
val Activity.menu_launcher_quit: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_quit)
val Activity.menu_launcher_pause: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_pause)
val Activity.menu_launcher_groups: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_groups)
val Activity.menu_launcher_remote: LauncherMenuItemView get() = findViewById(R.id.menu_launcher_remote)
val Activity.menu_launcher_kill_apps_message: TextView get() = findViewById(R.id.menu_launcher_kill_apps_message)
val Activity.menu_launcher_kill_apps_message_icon: ImageView get() = findViewById(R.id.menu_launcher_kill_apps_message_icon)

val Activity.menu_info_current_time: LauncherTimeItemView get() = findViewById(R.id.menu_info_current_time)
val Activity.menu_info_total_time: LauncherTimeItemView get() = findViewById(R.id.menu_info_total_time)
val Activity.menu_info_rest_time: LauncherTimeItemView get() = findViewById(R.id.menu_info_rest_time)
val Activity.menu_info_bed_time: LauncherTimeItemView get() = findViewById(R.id.menu_info_bed_time)
