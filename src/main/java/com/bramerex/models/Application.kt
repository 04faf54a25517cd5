/*
 * Describes one entry on the kid launcher and builds the Intent that opens it. The companion
 * factories build the built-in entries, which have empty package and class names, and the
 * launcher's own entry. getIntent branches on typeApplication: it picks an explicit component, a
 * capture intent or an in-app list screen, and returns null for promoted entries.
 * componentNameString, isBrameRex and isBrameRexApp let callers recognise the launcher itself or a
 * given built-in.
 */
package com.bramerex.models

import akme.isVideoCameraApp
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import com.bramerex.models.TypeApplication.KidLauncherApplications
import com.bramerex.ui.colorbynumber.ColorByNumberListActivity
import com.bramerex.ui.paint.PaintListActivity
import com.bramerex.ui.photoeditor.KidsPhotoEditorListActivity

data class Application(
        val name: String,
        val packageName: String,
        val className: String,
        val groupId: Long,
        val typeApplication: TypeApplication = TypeApplication.NormalApplication) : App {

    companion object {

        /**
         * The built-ins leave package and class names empty because getIntent starts them by
         * typeApplication, not by component; all of them use group 1.
         */
        fun camera() = Application(
                name = "Camera",
                packageName = "",
                className = "",
                groupId = 1L,
                typeApplication = TypeApplication.KidLauncherApplication(KidLauncherApplications.Camera))

        fun photoEditor() = Application(
                name = "Photo Editor",
                packageName = "",
                className = "",
                groupId = 1L,
                typeApplication = TypeApplication.KidLauncherApplication(KidLauncherApplications.PhotoEditor))

        fun paint() = Application(
                name = "Paint",
                packageName = "",
                className = "",
                groupId = 1L,
                typeApplication = TypeApplication.KidLauncherApplication(KidLauncherApplications.Paint))

        fun colorByNumber() = Application(
                name = "Color By Number",
                packageName = "",
                className = "",
                groupId = 1L,
                typeApplication = TypeApplication.KidLauncherApplication(KidLauncherApplications.ColorByNumber))

        /**
         * Unlike the built-ins this is a NormalApplication, so getIntent opens BrameRexActivity by
         * explicit component.
         */
        fun brameRex() = Application(
                name = "Kids Launcher",
                packageName = "com.bramerex",
                className = "com.bramerex.ui.launcher.BrameRexActivity",
                groupId = 1L)

        /**
         * Keeps input order and duplicates: [Paint, Camera, Paint] gives three entries. The when
         * has no else, so a new KidLauncherApplications constant won't compile until it gets a
         * branch here.
         */
        fun getApplications(apps: List<KidLauncherApplications>) = apps.map { applications ->
            when (applications) {
                KidLauncherApplications.Camera -> camera()
                KidLauncherApplications.PhotoEditor -> photoEditor()
                KidLauncherApplications.Paint -> paint()
                KidLauncherApplications.ColorByNumber -> colorByNumber()
            }
        }
    }

    /**
     * The NormalApplication intent has a component but no action. A promoted entry yields null, so
     * callers must handle a null Intent.
     */
    fun getIntent(context: Context): Intent? {
        return when (typeApplication) {
            is TypeApplication.NormalApplication -> Intent().apply { component = ComponentName(packageName, className) }
            is TypeApplication.KidLauncherApplication -> when (typeApplication.app) {
                // Video or still capture is decided on each call from context.isVideoCameraApp().
                KidLauncherApplications.Camera -> if (context.isVideoCameraApp()) Intent(MediaStore.ACTION_VIDEO_CAPTURE) else Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                KidLauncherApplications.PhotoEditor -> KidsPhotoEditorListActivity.getIntent(context)
                KidLauncherApplications.Paint -> PaintListActivity.getIntent(context)
                KidLauncherApplications.ColorByNumber -> ColorByNumberListActivity.getIntent(context)
            }
            is TypeApplication.KidLauncherAppPromoted -> null
        }
    }

    /**
     * For brameRex() this is
     * "com.bramerex:com.bramerex.ui.launcher.BrameRexActivity"; every built-in entry
     * gives ":".
     */
    fun componentNameString() = "$packageName:$className"

    /**
     * Matches on the component string only, so any entry with the launcher's package and class
     * counts, whatever its type; the built-ins give ":" and never match.
     */
    val isBrameRex
        get() = componentNameString() == brameRex().componentNameString()

    /**
     * Normal and promoted entries always give false.
     */
    fun isBrameRexApp(app: KidLauncherApplications): Boolean {
        return when (typeApplication) {
            is TypeApplication.KidLauncherApplication -> typeApplication.app == app
            else -> false
        }
    }

}
