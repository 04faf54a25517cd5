/*
 * Shows a paged grid of applications in three stacked frames: the current page on top, with its
 * neighbours to the left and right. Dragging shifts the frames by a shared displacement, which is
 * clamped to one width. Snapping animates toward a finish position. When the animation ends, the
 * current screen moves by the sign of the displacement, the displacement is zeroed and all three
 * frames are rebuilt. Cell sizes come from the view's current width and height, so they are only
 * meaningful once the view has been measured.
 */
package com.bramerex.ui.commons.widgets

import akme.getNavigationBarHeight
import akme.next
import akme.prev
import akme.setImageByPackageName
import akme.statusBarHeight
import akme.zipIndex

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.Application

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class InfiniteWorkSpaces @JvmOverloads constructor(
        context: Context, attr: AttributeSet) : AnimatedWorkspace(context, attr) {

    /**
     * The frame holding the current page; resetViews brings it to the front so it covers the
     * neighbours.
     */
    private var topView: FrameLayout? = null
    private var leftView: FrameLayout? = null
    private var rightView: FrameLayout? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        topView = findViewById(R.id.top_view)
        leftView = findViewById(R.id.left_view)
        rightView = findViewById(R.id.right_view)
    }

    /**
     * A negative displacement reveals the right frame, so the next page becomes current; a
     * positive one reveals the left frame and selects the previous page.
     */
    private fun resetCurrentScreen() {
        currentScreen = when {
            displacement < 0 -> nextScreen()
            displacement > 0 -> prevScreen()
            else -> currentScreen
        }

        // Zeroing here keeps later moveViews and snap calls from reapplying a drag that has
        // already been consumed.
        displacement = 0f
    }

    /**
     * Order matters: currentScreen must change before resetViews, which fills the frames from it
     * and its neighbours.
     */
    override fun animationEnd() {
        topView?.clearAnimation()
        resetCurrentScreen()
        resetViews()
    }

    override fun performScroll(x: Float) {
        // Removing listeners before cancelling means the cancel does not reach any listener
        // attached by an earlier snap.
        mainAnimator.removeAllListeners()
        mainAnimator.cancel()

        // The displacement drops by the scroll delta, is truncated to Int and is clamped to
        // [-width, width]; for example, width 1080, displacement -1000 and x 200 give -1200, which
        // is clamped to -1080.
        displacement = max(-width, min(width, (displacement - x).toInt())).toFloat()
        moveViews()
    }

    override fun moveViews() {
        topView?.apply {
            visibility = View.VISIBLE
            translationX = displacement
        }

        // Only the neighbour on the revealed side is shown, one width away from the top frame so
        // the two frames move edge to edge; zero displacement shows the right frame.
        if (displacement > 0) {
            rightView?.visibility = View.GONE
            leftView?.apply {
                visibility = View.VISIBLE
                translationX = displacement - width
            }
        } else {
            leftView?.visibility = View.GONE
            rightView?.apply {
                visibility = View.VISIBLE
                translationX = displacement + width
            }
        }
    }

    override fun snap(velocity: Float) {
        // Faster flings give shorter animations, never shorter than 250.
        val duration = max((MAX_VELOCITY / abs(velocity) * 500).toInt(), 250)
        // A positive velocity with the left page partly shown completes at width, and while
        // dragged left it returns to 0; a non-positive velocity while dragged left completes at
        // -width; every other case, including zero displacement, returns to 0.
        val finish: Int = when {
            velocity > 0 && displacement > 0 -> width
            velocity > 0 && displacement < 0 -> 0
            velocity <= 0 && displacement < 0 -> -width
            else -> 0
        }

        mainAnimator.cancel()
        animateViews(finish, duration)
    }

    override fun snapDestination() {
        mainAnimator.cancel()
        val finish: Int = when {
            // Without a fling, the page changes only past 60% of the width: with width 1000, a
            // displacement of 601 finishes at 1000, while 600 returns to 0.
            displacement > width * .6f -> width
            displacement < -width * .6f -> -width
            else -> 0
        }
        val duration = 250
        animateViews(finish, duration)
    }

    private fun resetViews() {
        // The usable height excludes the status and navigation bars, and each row gets one ROWS
        // share of what remains.
        val heightWithoutStatusBar = this.height - this.resources.statusBarHeight
        val height = heightWithoutStatusBar - this.resources.getNavigationBarHeight()

        val createView = { data: List<Application> ->
            GridLayout(context).apply {
                columnCount = COLUMNS
                rowCount = ROWS

                // Each app is placed by its index within the page; index 5 lands at column 1, row
                // 1.
                data.zipIndex().map { (app, index) ->

                    val view = LayoutInflater.from(context).inflate(R.layout.launcher_item, null)

                    // Tapping an item only shows its name in a toast.
                    view.setOnClickListener { Toast.makeText(context, app.name, Toast.LENGTH_SHORT).show() }

                    val icon: ImageView = view.findViewById(R.id.launcher_item_image)
                    val label: TextView = view.findViewById(R.id.launcher_item_name)

                    Glide.with(context).setImageByPackageName(context, icon, app.packageName, app.className)
                    label.text = app.name

                    val col = index % COLUMNS
                    val row = index / ROWS
                    val params = GridLayout.LayoutParams().apply {
                        // Each cell is its row or column share minus the margins on both sides, so
                        // cells plus margins fill the grid, up to integer division.
                        this.height = height / ROWS - margin * 2
                        this.width = this@InfiniteWorkSpaces.width / COLUMNS - margin * 2
                        setMargins(margin, margin, margin, margin)
                        setGravity(Gravity.CENTER)
                        this.columnSpec = GridLayout.spec(col)
                        this.rowSpec = GridLayout.spec(row)
                    }

                    addView(view, params)
                }
            }
        }

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Each frame is cleared before a new grid is added, so repeated resets do not stack grids.
        leftView?.apply {
            removeAllViews()
            visibility = View.VISIBLE
            addView(createView(itemsByScreen(prevScreen())), params)
            translationX = -width.toFloat()
        }

        rightView?.apply {
            removeAllViews()
            visibility = View.VISIBLE
            addView(createView(itemsByScreen(nextScreen())), params)
            translationX = width.toFloat()
        }

        topView?.apply {
            removeAllViews()
            visibility = View.VISIBLE
            addView(createView(itemsByScreen(currentScreen)), params)
            translationX = 0f
            bringToFront()
        }
    }

    // Custom fields to handle the workspace items
    val COLUMNS = 4
    val ROWS = 4
    /**
     * Sixteen items fill one page; itemsByScreen slices data in blocks of this size.
     */
    val ITEMS_BY_SCREEN = COLUMNS * ROWS
    val margin = 10

    var data: List<Application> = emptyList()

    /**
     * The page count rounds up: 17 apps give 2 pages, and an empty list gives 0.
     */
    val maxScreens: Int get() = ceil(data.size / ITEMS_BY_SCREEN.toDouble()).toInt()

    fun itemsByScreen(screen: Int): List<Application> {
        // Screen 1 covers indices 16 until 32; the end is cut at data.size, so the last page may
        // be short.
        val (from, to) = screen * ITEMS_BY_SCREEN to (screen * ITEMS_BY_SCREEN + ITEMS_BY_SCREEN)
        return data.subList(from, min(to, data.size))
    }

    /**
     * Neighbour indices come from prev and next, bounded by the last page index, maxScreens - 1.
     */
    fun prevScreen() = prev(this.currentScreen, this.maxScreens - 1)

    fun nextScreen() = next(this.currentScreen, this.maxScreens - 1)

    /**
     * Replaces the whole list and rebuilds all three frames at once.
     */
    fun load(applications: List<Application>) {
        this.data = applications
        this.resetViews()
    }
}
