package akme

/**
 * What View.animateObject needs for one ObjectAnimator: the view property name, its float values
 * and the duration in milliseconds. A single value is the end value; the start is read from the
 * view.
 */
sealed class AnimationInfo(val name: String, val duration: Long, vararg val values: Float) {

    class FadeIn(duration: Long) : AnimationInfo("alpha", duration, 1f)

    class FadeOut(duration: Long) : AnimationInfo("alpha", duration, 0f)

    /**
     * Grows from nothing to the full width, around the view's pivot.
     */
    class ScaleXIn(duration: Long) : AnimationInfo("scaleX", duration, 0f, 1f)

    class ScaleX(duration: Long, from: Float, to: Float) : AnimationInfo("scaleX", duration, from, to)

    class ScaleY(duration: Long, from: Float, to: Float) : AnimationInfo("scaleY", duration, from, to)

    class TranslationX(duration: Long, from: Float, to: Float) : AnimationInfo("translationX", duration, from, to)

    class TranslationY(duration: Long, from: Float, to: Float) : AnimationInfo("translationY", duration, from, to)
}
