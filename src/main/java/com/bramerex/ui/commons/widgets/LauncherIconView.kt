package com.bramerex.ui.commons.widgets

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.bramerex.R

/**
 * Workspace-switch icon of the launcher (apps, photos, videos): a rounded tile, with the same
 * style attributes and shadow as MonsterHeaderView, holding an icon tinted by the theme colour.
 * The selected tile is filled with the theme colour and its icon turns white; an unselected tile
 * is white with the icon in the theme colour.
 */
class LauncherIconView(context: Context, attrs: AttributeSet?)
    : View(context, attrs, R.attr.launcherIconViewStyle) {

    private val density = resources.displayMetrics.density
    private val typeLauncherShape: TypeLauncherShape = TypeLauncherShape.Square
    private val cornerRadius = typeLauncherShape.round * density

    private val shadowDY: Float
    private val shadowPaint: Paint?

    init {
        // attributes: index 0 is the shadow color, index 1 the shadow offset
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.LauncherIconView, R.attr.launcherIconViewStyle, 0)
        val shadowColor = a.getColor(0, 0)
        shadowDY = a.getDimension(1, 0f)
        a.recycle()

        // As in MonsterHeaderView, a shadow needs both a colour and a positive offset.
        if (shadowColor != 0 && shadowDY > 0) {
            shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            shadowPaint.color = shadowColor
        } else {
            shadowPaint = null
        }
    }

    private val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tileRect = RectF()
    private val argbEvaluator = ArgbEvaluator()

    private var icon: Drawable? = null
    private var color: Int = Color.GRAY

    /**
     * 0 is the unselected look and 1 the selected one; values in between blend the two.
     */
    private var selectedFraction by InvalidateDelegate(0f)
    private var animator: ValueAnimator? = null

    fun setIcon(icon: Drawable, color: Int) {
        // The drawable is mutated so tinting it does not tint other users of the same resource.
        this.icon = icon.mutate()
        this.color = color
        invalidate()
    }

    fun setItemSelected(selected: Boolean, animate: Boolean = true) {
        val target = if (selected) 1f else 0f
        animator?.cancel()
        if (animate) {
            animator = ValueAnimator.ofFloat(selectedFraction, target).apply {
                duration = 200L
                addUpdateListener { selectedFraction = it.animatedValue as Float }
                start()
            }
        } else {
            animator = null
            selectedFraction = target
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The tile is a square centred in the view, shrunk to leave room for the shadow.
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) - shadowDY
        if (size <= 0f) return
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size - shadowDY) / 2f
        tileRect.set(left, top, left + size, top + size)

        if (shadowPaint != null) {
            tileRect.offset(0f, shadowDY)
            canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, shadowPaint)
            tileRect.offset(0f, -shadowDY)
        }

        tilePaint.color = argbEvaluator.evaluate(selectedFraction, Color.WHITE, color) as Int
        canvas.drawRoundRect(tileRect, cornerRadius, cornerRadius, tilePaint)

        icon?.let {
            // The icon takes the middle 60% of the tile.
            val inset = size * .2f
            it.setBounds((left + inset).toInt(), (top + inset).toInt(),
                    (left + size - inset).toInt(), (top + size - inset).toInt())
            val iconColor = argbEvaluator.evaluate(selectedFraction, color, Color.WHITE) as Int
            it.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
            it.draw(canvas)
        }
    }
}
