/*
 * Boots the application and the launcher activity under Robolectric with native graphics, so views
 * are laid out and can be drawn into a real bitmap. One test starts from a fresh state and expects
 * the launcher to hand off to the wizard; it also prints what the screen shows and saves it as a
 * PNG. The other test marks the wizard as shown first and expects the apps workspace with a filled
 * list. Both build the activity through start, which idles the main looper before any assert runs.
 */
package com.bramerex.ui.launcher

import akme.setWizardShowed
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bramerex.KidsApplication
import com.bramerex.R
import com.bramerex.ui.wizard.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The program's start (README): the application and the launcher come up as on a device; what the
 * screen shows is printed and drawn into target/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherStartTest {

    @Test
    fun firstRunOpensTheWizard() {
        // Checks that the test runs against the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() is KidsApplication)
        val activity = start()
        show(activity)

        // With the wizard not yet shown, the first activity the launcher starts is the wizard.
        assertEquals(WizardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun finishedWizardShowsTheAppsWorkspace() {
        // Set before start, so that the launcher comes up past the wizard.
        RuntimeEnvironment.getApplication().setWizardShowed()
        val activity = start()

        assertTrue(activity.findViewById<View>(R.id.apps_view).isShown)
        assertTrue(activity.findViewById<RecyclerView>(R.id.apps_recycler).adapter!!.itemCount > 0)
    }

    private fun start(): BrameRexActivity {
        val activity = Robolectric.buildActivity(BrameRexActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return activity
    }

    private fun show(activity: BrameRexActivity) {
        val screen = activity.window.decorView
        val shown = mutableListOf<String>()
        fun collect(view: View) {
            // Hidden views are skipped together with their whole subtree. Text views with
            // non-blank text are listed by their text in quotes; other leaf views are listed by
            // class name, and only if they were laid out with a width.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) shown.add("\"${view.text}\"")
            else if (view !is ViewGroup && view.width > 0) shown.add(view.javaClass.simpleName)
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(screen)
        println("The launcher shows: " + shown.joinToString(", "))
        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been laid out.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream fails if the
        // target folder does not exist.
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // peek leaves the started intent in the queue, so the assertion in the test can still take
        // it.
        println("Screenshot: target/launcher.png; next screen: " + shadowOf(activity).peekNextStartedActivity()?.component?.shortClassName)
    }
}
