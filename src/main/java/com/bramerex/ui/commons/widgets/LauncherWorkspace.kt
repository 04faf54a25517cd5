/*
 * Lays out three full-width screens (photos, apps and videos) side by side in a cycle and slides
 * them horizontally by one shared displacement value. Gestures reach performScroll, snap and
 * snapDestination, which change displacement directly or start an animation toward a target.
 * moveViews turns displacement into translations of the centre screen and its two neighbours, and
 * keeps the wallpaper offset in step. When an animation ends, animationEnd settles the current
 * screen in the companion state, re-centres the views and reports the result through
 * workspaceAnimationEnd.
 */
package com.bramerex.ui.commons.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.app.WallpaperManager
import arrow.core.Try
import com.bramerex.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class LauncherWorkspace(context : Context, attr : AttributeSet) : AnimatedWorkspace(context, attr) {

    /**
     * Called after every animation end with the screen that is current at that point.
     */
    var workspaceAnimationEnd : (Workspaces) -> Unit = {}
    /**
     * Set only by goToWorkspace for the two-screen jump between photos and videos, so that
     * animationEnd can land there directly; it is cleared once used.
     */
    var finalWorkspace : Workspaces? = null

    sealed class Workspaces {
        object Photos: Workspaces()
        object Apps : Workspaces()
        object Videos : Workspaces()

        /**
         * Kept in the companion, so the current screen and the visibility flags are shared by
         * every LauncherWorkspace instance.
         */
        companion object {
            var current : Workspaces = Apps
            var showPhotos = true
            var showVideos = true

            /**
             * Index used for the wallpaper offset: photos is 0, apps is 1 and videos is 2.
             */
            fun number() : Int = when (current) {
                is Photos -> 0
                is Apps -> 1
                is Videos -> 2
            }

            fun inPhotos() : Boolean = current is Photos

            fun inApps() : Boolean = current is Apps

            fun inVideos() : Boolean = current is Videos

            /**
             * The first and last screens depend on the visibility flags; for example, with photos
             * hidden, apps is the first screen.
             */
            fun inFirstScreen() : Boolean = if (showPhotos) inPhotos() else inApps()

            fun firstScreen() : Workspaces = if (showPhotos) Photos else Apps

            fun inLastScreen() : Boolean = if (showVideos) inVideos() else inApps()

            fun lastScreen() : Workspaces = if (showVideos) Videos else Apps

            /**
             * Neighbours wrap around, so the screen right of videos is photos; left and right
             * ignore the visibility flags.
             */
            fun right() : Workspaces = when (current) {
                is Apps -> Videos
                is Photos -> Apps
                is Videos -> Photos
            }

            fun left() : Workspaces = when (current) {
                is Apps -> Photos
                is Photos -> Videos
                is Videos -> Apps
            }

            fun next() { current = right() }

            fun prev() { current = left() }
        }
    }

    fun getWorkspace(workspace: Workspaces) : FrameLayout = when(workspace) {
            is Workspaces.Photos -> findViewById(R.id.photos_view)
            is Workspaces.Apps -> findViewById(R.id.apps_view)
            is Workspaces.Videos -> findViewById(R.id.videos_view)
        }

    fun centerView(): View = getWorkspace(Workspaces.current)

    fun leftView(): View = getWorkspace(Workspaces.left())

    fun rightView(): View = getWorkspace(Workspaces.right())

    fun firstView(): View = getWorkspace(Workspaces.firstScreen())

    fun lastView(): View = getWorkspace(Workspaces.lastScreen())

    init {
        // Runs on every layout pass, so the screens are placed for the current width and the
        // wallpaper is resynced.
        viewTreeObserver.addOnGlobalLayoutListener {
            resetViews()
            reloadWallpaper()
        }
    }

    override fun animationEnd() {
        findViewById<FrameLayout>(R.id.apps_view).clearAnimation()
        // A two-screen jump sets the destination outright, because resetCurrentScreen only steps
        // one screen by the sign of displacement.
        if (finalWorkspace != null) {
            finalWorkspace?.let {
                Workspaces.current = it
                displacement = 0F
                resetViews()
                workspaceAnimationEnd(it)
                finalWorkspace = null
            }
        } else {
            resetCurrentScreen()
            resetViews()
            workspaceAnimationEnd(Workspaces.current)
        }
    }

    override fun moveViews() {
        // On an edge screen, a drag that would pull the first screen right of its rest position,
        // or the last screen left of it, is cancelled: the views snap back and displacement is
        // zeroed.
        if (Workspaces.inFirstScreen() && (firstView().x + displacement > 0)) {
            centerView().translationX = 0F
            leftView().translationX = (-width).toFloat()
            rightView().translationX = width.toFloat()
            displacement = 0F
        } else if (Workspaces.inLastScreen() && (lastView().x + displacement < 0)) {
            centerView().translationX = 0F
            leftView().translationX = (-width).toFloat()
            rightView().translationX = width.toFloat()
            displacement = 0F
        } else if (displacement > width) {
            val x = displacement - width
            leftView().translationX = x
            rightView().translationX = x - width
            centerView().translationX = x + width
        } else if (displacement < -width) {
            val x = displacement + width
            rightView().translationX = x
            centerView().translationX = x - width
            leftView().translationX = x + width
        } else {
            centerView().translationX = displacement
            leftView().translationX = displacement - width
            rightView().translationX = displacement + width
        }

        reloadWallpaper()
    }

    private fun reloadWallpaper() {
        val wallpaperManager = context.getSystemService(Context.WALLPAPER_SERVICE) as? WallpaperManager
        wallpaperManager?.let {
            Try {
                // The three screens share the wallpaper width, so the offset moves in thirds
                val wallpaperStep = abs(displacement) / width
                // Positive displacement moves toward the left neighbour and lowers the index; for
                // example, on apps with displacement of -0.5×width, x is 1.5 and the offset is
                // 0.5.
                val x = Workspaces.number() + if (displacement > 0) -wallpaperStep else wallpaperStep
                it.setWallpaperOffsets(windowToken, x / 3, 0.5f)
            }
        }
    }

    override fun performScroll(distanceX: Float) {
        mainAnimator.removeAllListeners()
        mainAnimator.cancel()
        // A positive distanceX lowers displacement, and the result is truncated to an Int and
        // clamped to ±width; for example, width 1080, displacement 1000 and distanceX -200 give
        // 1080.
        displacement = max(-width, min(width, (displacement - distanceX).toInt())).toFloat()
        moveViews()
    }

    override fun snap(velocityX: Float) {
        // Faster flings get shorter durations, with a floor of 250: a fling at MAX_VELOCITY gives
        // 500, and twice that speed gives 250.
        val duration: Int = max((MAX_VELOCITY / abs(velocityX) * 500).toInt(), 250)
        mainAnimator.cancel()
        // The fling commits to the neighbour only when it runs the same way as the drag so far;
        // otherwise the screens return to 0.
        animateViews(
            if (velocityX > 0 && displacement > 0) width else if (velocityX <= 0 && displacement < 0) -width else 0,
            duration
        )
    }

    override fun snapDestination() {
        mainAnimator.cancel()
        // Past 60% of width the move commits; for example, width 1000 and displacement 650 animate
        // to 1000, while anything smaller springs back to 0.
        animateViews(
            if (displacement > width * 0.6f) width else if (displacement < -width * 0.6f) -width else 0,
            250
        )
    }

    /**
     * Changes only the edge checks in moveViews; left and right still cycle through all three
     * screens.
     */
    fun updateScreens(showPhotos : Boolean, showVideos : Boolean) {
        Workspaces.showPhotos = showPhotos
        Workspaces.showVideos = showVideos
    }

    fun goToWorkspace(workspace: Workspaces) {
        mainAnimator.cancel()
        // Adjacent screens are one width apart, while photos and videos are two apart through
        // apps. Asking for the current screen gives null, so no animation starts.
        val direction = when {
            Workspaces.current == Workspaces.Apps && workspace == Workspaces.Videos -> -width
            Workspaces.current == Workspaces.Photos && workspace == Workspaces.Apps -> -width
            Workspaces.current == Workspaces.Videos && workspace == Workspaces.Apps -> width
            Workspaces.current == Workspaces.Apps && workspace == Workspaces.Photos -> width
            Workspaces.current == Workspaces.Videos && workspace == Workspaces.Photos -> {
                finalWorkspace = Workspaces.Photos
                width * 2
            }
            Workspaces.current == Workspaces.Photos && workspace == Workspaces.Videos -> {
                finalWorkspace = Workspaces.Videos
                -width * 2
            }
            else -> null
        }
        if (direction != null)
            animateViews(direction, 350, true)
    }

    private fun resetCurrentScreen() {
        // Negative displacement means the screens slid left, so the right neighbour becomes
        // current; a displacement of zero keeps the current screen.
        if (displacement < 0) {
            Workspaces.next()
        }else if (displacement > 0) {
            Workspaces.prev()
        }
        displacement = 0F
    }

    private fun resetViews() {
        fun resetViews(left: View, center: View, right: View) {
            center.translationX = 0F
            left.translationX = (-width).toFloat()
            right.translationX = width.toFloat()
        }

        // The neighbour order matches left() and right(), so photos sits left of apps and right of
        // videos.
        when (Workspaces.current) {
            is Workspaces.Apps -> {
                resetViews(findViewById(R.id.photos_view), findViewById(R.id.apps_view), findViewById(R.id.videos_view))
            }
            is Workspaces.Photos -> {
                resetViews(findViewById(R.id.videos_view), findViewById(R.id.photos_view), findViewById(R.id.apps_view))
            }
            is Workspaces.Videos -> {
                resetViews(findViewById(R.id.apps_view), findViewById(R.id.videos_view), findViewById(R.id.photos_view))
            }
        }
    }
}
