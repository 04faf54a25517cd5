/*
 * Builds Android animators as extension functions: property animations on a View from
 * AnimationInfo entries, sets that play them together or in sequence, a circular reveal, and value
 * animators that feed moving coordinates to a callback. It also makes listener objects that
 * forward only start or end events. Every builder returns its Animator without starting it, so the
 * caller must call start(). The grouped builders reuse animateObject for each entry and give each
 * one the shared interpolator. The optional listener goes only on the set, not on the child
 * animators.
 */
package akme

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/*************************************************************************
 * ANIMATIONS
 ************************************************************************/

fun View.animateObject(
        animationInfo: AnimationInfo,
        interpolator: Interpolator = AccelerateDecelerateInterpolator(),
        animatorListener: Animator.AnimatorListener? = null
): Animator {
    val name = animationInfo.name
    val values = animationInfo.values
    // ObjectAnimator finds the View setter matching the property name (for example "alpha" uses
    // setAlpha) and steps through the values in order. The spread operator passes the values as
    // varargs.
    val animator = ObjectAnimator.ofFloat(this, name, *values).apply {
        duration = animationInfo.duration
        this.interpolator = interpolator
    }
    animatorListener?.let { animator.addListener(it) }
    return animator
}

fun View.animateObjectsPlayTogether(
        animationInfo: List<AnimationInfo>,
        interpolator: Interpolator = AccelerateDecelerateInterpolator(),
        animatorListener: Animator.AnimatorListener? = null
): Animator {
    val animatorSet = AnimatorSet()
    // Each child keeps the duration from its own AnimationInfo. A listener passed here sees the
    // start and end of the whole set, not of each child.
    animatorSet.playTogether(animationInfo.map { animateObject(it, interpolator) })
    animatorListener?.let { animatorSet.addListener(it) }
    return animatorSet
}

fun View.animateObjectsPlaySequentially(
        animationInfo: List<AnimationInfo>,
        interpolator: Interpolator = AccelerateDecelerateInterpolator(),
        animatorListener: Animator.AnimatorListener? = null
): Animator {
    val animatorSet = AnimatorSet()
    // Children run one after another, so the total length is the sum of their durations: 200 ms
    // and 300 ms give 500 ms.
    animatorSet.playSequentially(animationInfo.map { animateObject(it, interpolator) })
    animatorListener?.let { animatorSet.addListener(it) }
    return animatorSet
}

fun View.animationReveal(
        duration: Long = 400L,
        interpolator: Interpolator = AccelerateDecelerateInterpolator(),
        animatorListener: Animator.AnimatorListener? = null
): Animator {
    // ViewAnimationUtils.createCircularReveal exists only from Lollipop on, so older devices take
    // the fade branch.
    return if (Akme.upperOrEqualToLollipop()) {
        val cx = width
        val cy = height
        // The circle grows from the bottom-right corner (width, height), so its final radius must
        // reach the top-left corner. That radius is the diagonal: a 300x400 view gives hypot(300,
        // 400) = 500.
        val radius = hypot(cx.toDouble(), cy.toDouble()).toInt()
        val revealAnimator = ViewAnimationUtils.createCircularReveal(
                this,
                cx, cy, 0F, radius.toFloat())
        revealAnimator.duration = duration
        revealAnimator.interpolator = interpolator
        animatorListener?.let { revealAnimator.addListener(it) }
        revealAnimator
    } else animateObject(AnimationInfo.FadeIn(duration), interpolator, animatorListener)
}


/**
 * The callback receives absolute coordinates on each animation frame.
 */
typealias OnAnimationChange = (x: Float, y: Float) -> Unit

fun OnAnimationChange.animate(
        distance: Float,
        angle: Double,
        initialX: Float,
        initialY: Float,
        duration: Long = 400L,
        interpolator: Interpolator = AccelerateDecelerateInterpolator(),
        animatorListener: Animator.AnimatorListener? = null
): Animator {
    // The animated value is the distance travelled so far, from 0 to distance. The angle is in
    // radians: with distance 100 and angle 0, x moves from initialX to initialX + 100 and y stays
    // fixed, while an angle of PI/2 moves only y.
    val animator = ValueAnimator.ofFloat(0f, distance).apply {
        setDuration(duration)
        this.interpolator = interpolator
        addUpdateListener { animator ->
            val distanceFromInitialX = animator.animatedValue as Float
            val newX: Float = (initialX + distanceFromInitialX * cos(angle)).toFloat()
            val newY: Float = (initialY + distanceFromInitialX * sin(angle)).toFloat()
            // this@animate is the OnAnimationChange receiver, which is called with the new point.
            this@animate(newX, newY) // invoke callback
        }
    }
    animatorListener?.let { animator.addListener(it) }
    return animator
}

fun OnAnimationChange.animateX(
        distance: Float,
        initialX: Float,
        initialY: Float,
        duration: Long = 400L,
        interpolator: Interpolator = AccelerateDecelerateInterpolator(),
        animatorListener: Animator.AnimatorListener? = null
): Animator {
    val animator = ValueAnimator.ofFloat(0f, distance).apply {
        setDuration(duration)
        this.interpolator = interpolator
        addUpdateListener { animator ->
            val absX: Float = initialX + (animator.animatedValue as Float)
            this@animateX(absX, initialY) //call callback
        }
    }
    animatorListener?.let { animator.addListener(it) }
    return animator
}

fun OnAnimationChange.animateY(
        distance: Float,
        initialX: Float,
        initialY: Float,
        duration: Long = 400L,
        interpolator: Interpolator = AccelerateDecelerateInterpolator(),
        animatorListener: Animator.AnimatorListener? = null
): Animator {
    val animator = ValueAnimator.ofFloat(0f, distance).apply {
        setDuration(duration)
        this.interpolator = interpolator
        addUpdateListener { animator ->
            val absY: Float = initialY + (animator.animatedValue as Float)
            this@animateY(initialX, absY) //call callback
        }
    }
    animatorListener?.let { animator.addListener(it) }
    return animator
}

/**
 * The cancel, end and repeat events are ignored, and only onAnimationStart forwards to start.
 */
fun Akme.Companion.animationStart(start: (animator: Animator) -> Unit) =
        object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {}

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator) {
                start.invoke(animation)
            }
        }

/**
 * Android's cancel() calls onAnimationEnd after onAnimationCancel, so end still runs when the
 * animation is cancelled.
 */
fun Akme.Companion.animationEnd(end: (animator: Animator) -> Unit) =
        object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {}

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator) {
                end.invoke(animation)
            }
        }

/**
 * The combined listener forwards start and end to their callbacks and ignores repeat and cancel.
 */
fun Akme.Companion.animationListener(
        start: (animator: Animator) -> Unit,
        end: (animator: Animator) -> Unit) =
        object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator) {
                end.invoke(animation)
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator) {
                start.invoke(animation)
            }
        }
