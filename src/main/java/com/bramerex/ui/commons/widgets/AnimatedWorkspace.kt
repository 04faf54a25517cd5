/*
 * Base for a horizontally paged FrameLayout that turns horizontal drags into a shared
 * displacement, which subclasses apply in moveViews, and turns releases into snap or
 * snapDestination. Events pass through onInterceptTouchEvent until a move passes the touch slop
 * mostly sideways. After that touchState is SCROLLING and onTouchEvent feeds deltas to
 * performScroll. Both handlers share one VelocityTracker, which is released on each up or cancel.
 * Subclasses animate with animateViews, which drives displacement through mainAnimator and calls
 * animationEnd when a listened run ends.
 */
package com.bramerex.ui.commons.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

abstract class AnimatedWorkspace(context: Context, attr: AttributeSet?) : FrameLayout(context, attr, 0) {

    protected val MAX_VELOCITY = 1000f

    /**
     * SCROLLING once a horizontal drag has been claimed; reset to DEFAULT on every up or cancel.
     */
    protected var touchState = TouchState.DEFAULT
    /**
     * Current offset, written by mainAnimator's update listener and read by subclasses in
     * moveViews.
     */
    protected var displacement: Float = 0f
    var currentScreen: Int = 0

    protected val touchSlop: Int
    protected val maximumVelocity: Int
    protected val minimumVelocity: Int

    /**
     * Position of the last processed event; the slop test and each scroll delta are measured from
     * here.
     */
    protected var lastMotionX: Float = 0f
    protected var lastMotionY: Float = 0f
    protected var velocityTracker: VelocityTracker? = null

    protected val mainAnimator = ValueAnimator.ofFloat(0f, 0f)

    /**
     * Android also calls onAnimationEnd after a cancel, so animationEnd runs whether a listened
     * run finishes or is interrupted.
     */
    protected val hideAfterAnimationListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            animationEnd()
            super.onAnimationEnd(animation)
        }
    }

    enum class TouchState {
        SCROLLING,
        DEFAULT
    }

    init {
        // Slop and fling limits come from the system, so the thresholds scale with screen density.
        val configuration = ViewConfiguration.get(this.context)
        touchSlop = configuration.scaledPagingTouchSlop
        maximumVelocity = configuration.scaledMaximumFlingVelocity
        minimumVelocity = configuration.scaledMinimumFlingVelocity

        mainAnimator.interpolator = DecelerateInterpolator()
        mainAnimator.addUpdateListener {
            displacement = it.animatedValue as Float
            moveViews()
        }
    }

    // The end listener is attached only when moving away from the origin, unless forced
    protected fun animateViews(dest: Int, duration: Int, forceAddListener: Boolean = false) {
        // Starting from the current displacement lets a new run continue from wherever an
        // interrupted one stopped; removeAllListeners drops only the end listener from the last
        // run, and the update listener stays.
        mainAnimator.setFloatValues(displacement, dest.toFloat())
        mainAnimator.duration = duration.toLong()
        mainAnimator.removeAllListeners()
        if (dest != 0 || forceAddListener)
            mainAnimator.addListener(hideAfterAnimationListener)

        mainAnimator.start()
    }

    abstract fun moveViews()
    abstract fun snap(velocity: Float)
    abstract fun snapDestination()
    abstract fun animationEnd()

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action
        // Once scrolling, moves are claimed at once and ancestors are told not to steal the
        // gesture.
        if (action == MotionEvent.ACTION_MOVE && touchState != TouchState.DEFAULT) {
            requestDisallowInterceptTouchEvent(true)
            return true
        }

        // Created lazily on the first event of a gesture, because computeFling recycles and clears
        // it at the end.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }

        velocityTracker?.addMovement(ev)

        val x = ev.x
        val y = ev.y

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastMotionX = x
                lastMotionY = y
            }

            MotionEvent.ACTION_MOVE -> setStateIfNeeded(ev, x, y)

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                computeFling()
                touchState = TouchState.DEFAULT
            }
        }

        // Returning true hands the rest of the gesture to onTouchEvent.
        return touchState != TouchState.DEFAULT
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action
        val x = ev.x
        val y = ev.y

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }

        velocityTracker?.addMovement(ev)

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastMotionX = x
                lastMotionY = y
            }

            MotionEvent.ACTION_MOVE
            -> if (touchState == TouchState.SCROLLING) {
                requestDisallowInterceptTouchEvent(true)
                // Positive when the finger moves left: lastMotionX 300 and x 280 give deltaX 20;
                // the fraction is truncated before the call.
                val deltaX = (lastMotionX - x).toInt()
                lastMotionX = x
                lastMotionY = y
                performScroll(deltaX.toFloat())
            } else if (touchState == TouchState.DEFAULT) {
                setStateIfNeeded(ev, x, y)
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                computeFling()
                touchState = TouchState.DEFAULT
            }
        }

        // Always consumes, so this view keeps receiving the gesture even before it starts
        // scrolling.
        return true
    }

    abstract fun performScroll(x: Float)

    // Starts scrolling once a mostly horizontal move exceeds the touch slop
    private fun setStateIfNeeded(ev: MotionEvent, x: Float, y: Float) {
        val xDiff = Math.abs(x - lastMotionX).toInt()
        val yDiff = Math.abs(y - lastMotionY).toInt()
        // Example with touchSlop 16: xDiff 20 and yDiff 5 starts scrolling, xDiff 10 and yDiff 20
        // does not, and neither does xDiff 12 and yDiff 3.
        if ((xDiff > touchSlop || yDiff > touchSlop) && xDiff > yDiff) {
            touchState = TouchState.SCROLLING
            lastMotionX = x
            lastMotionY = y
        }
    }

    private fun computeFling() {
        velocityTracker?.let {
            // Units of 1000 give pixels per second, capped at maximumVelocity.
            it.computeCurrentVelocity(1000, maximumVelocity.toFloat())
            val velocityX = it.xVelocity.toInt()
            // Only a claimed drag snaps: a release faster than minimumVelocity goes to snap with
            // its signed speed, and a slower one goes to snapDestination.
            if (touchState == TouchState.SCROLLING) {
                if (Math.abs(velocityX) > minimumVelocity) {
                    snap(velocityX.toFloat())
                } else {
                    snapDestination()
                }
            }
            it.recycle()
        }
        velocityTracker = null
    }
}
