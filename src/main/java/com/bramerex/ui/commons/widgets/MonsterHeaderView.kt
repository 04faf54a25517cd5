/*
 * Draws a rounded-square icon made of an optional drop shadow, a white background bitmap and a
 * monster bitmap, and animates the monster moving in across the icon's edges and back out. Both
 * bitmaps are painted through BitmapShaders into the same rounded rectangle, so the monster shows
 * only where it overlaps the icon. Its position and turn are held in foregroundDx, foregroundDy
 * and foregroundRotate, and onDraw turns them into the shader matrix on each frame. Each new
 * movement is picked at random and mapped by toMonsterMovementInfo to a start point, direction,
 * distance and turn. It plays after the back movement of the previous one, and setMonster redraws
 * the monster bitmap either at once or when that back movement ends.
 */
package com.bramerex.ui.commons.widgets

import akme.Akme
import akme.animate
import akme.animateX
import akme.animateY
import akme.animationListener
import akme.getCompatDrawable
import akme.upperOrEqualToLollipop

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator

import com.bramerex.R
import com.bramerex.models.Monster

class MonsterHeaderView(context: Context, attrs: AttributeSet?)
    : View(context, attrs, R.attr.launcherIconViewStyle) {

    private var monster : Monster? = null
    private val foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Position of the monster bitmap's centre in icon coordinates, as transformLayer places it.
     * The starting value of -monsterSize on both axes puts the whole bitmap above and to the left
     * of the icon, so nothing shows until a movement runs.
     */
    private var foregroundDx by InvalidateDelegate(0F)

    private var foregroundDy by InvalidateDelegate(0F)

    /**
     * Turn in degrees about the bitmap's centre, passed to Matrix.setRotate.
     */
    private var foregroundRotate by InvalidateDelegate(0F)

    private var animatorSet = AnimatorSet()
    /**
     * The last movement started; its back movement plays before the next one. It is set as soon as
     * a sequence starts, not when that sequence ends.
     */
    private var currentMovement : MonsterMovement = MonsterMovement.NoMovement

    val density = resources.displayMetrics.density
    private var typeLauncherShape: TypeLauncherShape = TypeLauncherShape.Square

    /**
     * Kotlin runs property initializers and init blocks in the order written, so this must stay
     * below typeLauncherShape and density.
     */
    private var cornerRadius by InvalidateDelegate(typeLauncherShape.round * density)
    private val shadowDY: Float
    private val shadowPaint: Paint?

    init {
        // attributes: index 0 is the shadow color, index 1 the shadow offset
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.LauncherIconView, R.attr.launcherIconViewStyle, 0)
        val shadowColor = a.getColor(0, 0)
        shadowDY = a.getDimension(1, 0f)
        a.recycle()

        // A zero color or an offset that is not positive leaves shadowPaint null, and onDraw then
        // skips the shadow.
        if (shadowColor != 0 && shadowDY > 0) {
            shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            shadowPaint.color = shadowColor
        } else {
            shadowPaint = null
        }
    }

    /**
     * These sizes must stay below the first init block, because iconSize reads shadowDY. Example:
     * a layerSize of 100 with a shadowDY of 5 gives iconSize 80, monsterSize 110 and
     * monsterMiddleSize 55.
     */
    private val layerSize = resources.getDimensionPixelSize(R.dimen.monster_icon_size)
    private val layerCenter = (layerSize / 2).toFloat()

    // Shrink the icon size to leave room for the shadow
    private val iconSize = (layerSize - 4 * shadowDY).toInt()

    private val fastOutSlowInInterpolator: Interpolator = if (Akme.upperOrEqualToLollipop()) {
        AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in)
    } else {
        AccelerateDecelerateInterpolator()
    }

    /**
     * Icon rectangle in icon coordinates; onDraw moves the canvas to (left, top) so it lands
     * centred in the view.
     */
    private val iconRecF = RectF(0f, 0f, iconSize.toFloat(), iconSize.toFloat())


    private val monsterSize = (layerSize * DEF_MONSTER_SCALE_FACTOR).toInt()
    private val monsterMiddleSize = monsterSize / 2
    /**
     * Both bitmaps are drawn only inside iconRecF, so only the top-left iconSize square of the
     * background shows.
     */
    private val background = Bitmap.createBitmap(layerSize, layerSize, Bitmap.Config.ARGB_8888)
    private val foreground = Bitmap.createBitmap(monsterSize, monsterSize, Bitmap.Config.ARGB_8888)

    private var left: Float = 0.0f
    private var top: Float = 0.0f

    /**
     * Must stay below the bitmap fields, since the shaders wrap those bitmaps and
     * loadMonsterDrawable later redraws them in place.
     */
    init {
        backgroundPaint.shader = BitmapShader(background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        foregroundPaint.shader = BitmapShader(foreground, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        foregroundDx = -monsterSize.toFloat()
        foregroundDy = -monsterSize.toFloat()

    }

    /**
     * The first monster is rasterized at once. Later ones are swapped in when the return animation
     * ends, so the old drawable moves out before the new one appears; with nothing to return from,
     * or while an animation runs, they are swapped at once.
     */
    fun setMonster(m: Monster) {
        if (monster == null) {
            monster = m
            loadMonsterDrawable(m)
        } else {
            monster = m
            animateMonster(randomMonsterMovement(), m)
        }

    }

    /**
     * Clears both bitmaps and draws the layers again with one Canvas, pointed first at the
     * background and then at the monster bitmap. The shaders keep the same bitmaps, and the
     * monster's position and turn are left unchanged.
     */
    private fun loadMonsterDrawable(m: Monster) {
        val foregroundDrawable = resources.getCompatDrawable(m.resDrawable)
        background.eraseColor(0)
        foreground.eraseColor(0)

        // Raster draw the icon layers
        val canvas = Canvas()
        rasterizeBackground(ColorDrawable(Color.WHITE), background, canvas)
        rasterizeMonster(foregroundDrawable, foreground, canvas)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Example: a width of 120 with iconSize 80 gives left = 20. Until the first call, left and
        // top stay 0.
        left = (w - iconSize) / 2f
        top = (h - iconSize) / 2f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The shader matrix is rebuilt from the three animated fields on every draw, so a movement
        // only has to change those fields.
        transformLayer(foregroundPaint, foregroundDx, foregroundDy, foregroundRotate)

        val count = canvas.save()
        canvas.translate(left, top)
        // The shadow is the icon rectangle shifted down by shadowDY and drawn first, so the icon
        // covers all of it but a lower strip.
        if (shadowPaint != null) {
            canvas.translate(0f, shadowDY)
            canvas.drawRoundRect(iconRecF, cornerRadius, cornerRadius, shadowPaint)
            canvas.translate(0f, -shadowDY)
        }
        canvas.drawRoundRect(iconRecF, cornerRadius, cornerRadius, backgroundPaint)
        // The monster is painted in the same rounded rectangle, so any part of it outside the icon
        // is not drawn.
        canvas.drawRoundRect(iconRecF, cornerRadius, cornerRadius, foregroundPaint)
        canvas.restoreToCount(count)
    }

    private fun rasterizeBackground(d: Drawable, bitmap: Bitmap, canvas: Canvas) {
        d.setBounds(0, 0, layerSize, layerSize)
        canvas.setBitmap(bitmap)
        d.draw(canvas)
    }

    private fun rasterizeMonster(drawable: Drawable, bitmap: Bitmap, canvas: Canvas) {
        drawable.setBounds(0, 0, monsterSize, monsterSize)
        canvas.setBitmap(bitmap)
        drawable.draw(canvas)
    }

    private fun transformLayer(layer: Paint, dx: Float, dy: Float, rotate: Float) {
        // The cast relies on the BitmapShader set in init; any other shader would throw
        // ClassCastException.
        val shader = layer.shader as BitmapShader
        shader.getLocalMatrix(tempMatrix)
        // Example: with monsterMiddleSize 55, rotate 180, dx 40 and dy -55, the bitmap is turned
        // upside down about its centre and then shifted so that centre sits at (40, -55).
        tempMatrix.setRotate(rotate, monsterMiddleSize.toFloat(), monsterMiddleSize.toFloat())
        tempMatrix.postTranslate(dx - monsterMiddleSize, dy - monsterMiddleSize)
        shader.setLocalMatrix(tempMatrix)
    }

    /**
     * Nothing happens while a movement is playing, because animateMonster checks isRunning.
     */
    fun randomAnimateMonster() {
        val randomMovement = randomMonsterMovement()
        animateMonster(randomMovement)
    }

    /**
     * Leaving out currentMovement keeps the same movement from being picked twice in a row. If
     * nothing remains, random() throws NoSuchElementException.
     */
    private fun randomMonsterMovement(): MonsterMovement = MonsterMovement.allMovements()
            .filter { it != currentMovement }
            .random()


    /**
     * The back animator is built first and the new movement second. playSequentially runs them in
     * that order, and listOfNotNull drops the back animator when there is none.
     */
    private fun animateMonster(randomMovement: MonsterMovement) {
        if (!animatorSet.isRunning) {
            val backMonsterMovement = MonsterMovement.getBack(currentMovement)
            val backAnimatorSet = if (backMonsterMovement == MonsterMovement.NoMovement) {
                null
            } else {
                createAnimator(backMonsterMovement)
            }

            val animatorSetNew = createAnimator(randomMovement)

            animatorSet = AnimatorSet()
            animatorSet.playSequentially(listOfNotNull(
                    backAnimatorSet,
                    animatorSetNew
            ))
            animatorSet.start()
            // Set right after start, so the next call's getBack undoes this movement even if it
            // has not finished.
            currentMovement = randomMovement
        }
    }

    private fun animateMonster(randomMovement: MonsterMovement, m: Monster) {
        // If a movement is running, the else branch swaps the drawable at once and starts no new
        // movement.
        if (!animatorSet.isRunning) {
            val backMonsterMovement = MonsterMovement.getBack(currentMovement)
            val backAnimatorSet = if (backMonsterMovement == MonsterMovement.NoMovement) {
                // No movement to undo: the monster is parked out of view, so it is swapped now.
                loadMonsterDrawable(m)
                null
            } else {
                // The drawable swap is tied to the end of the return animation, while the monster
                // is out of view. The latest monster is drawn, in case another came meanwhile.
                createAnimator(backMonsterMovement){
                    loadMonsterDrawable(monster ?: m)
                }
            }

            val animatorSetNew = createAnimator(randomMovement)

            animatorSet = AnimatorSet()
            animatorSet.playSequentially(listOfNotNull(
                    backAnimatorSet,
                    animatorSetNew
            ))
            animatorSet.start()
            currentMovement = randomMovement
        } else loadMonsterDrawable(m)
    }

    /**
     * The `initialX ?: foregroundDx` fallbacks are read when the animator is built, not when it
     * starts. Because animateMonster builds only while nothing runs, a back movement starts where
     * the last movement stopped. The start listener sets the turn and jumps to the start point if
     * the movement has one; animationEnd runs when the animator ends.
     */
    private fun createAnimator(monsterMovement: MonsterMovement, animationEnd:(Animator) -> Unit = {}): Animator {
        val monsterMovementInfo = monsterMovement.toMonsterMovementInfo(iconSize, monsterSize)
        // The when has no else, so these three cases must cover every DisplacementType.
        return when(val displacementType = monsterMovementInfo.displacementType) {
            is DisplacementType.Horizontal -> {
                val move: (Float, Float) -> Unit = { dx, dy ->
                    foregroundDx = dx
                    foregroundDy = dy
                }
                // The sign of value sets the direction. For monsterSize 110, LeftAppear passes 77
                // and LeftAppearBack passes -77.
                move.animateX(
                        monsterMovementInfo.distance * displacementType.value,
                        monsterMovementInfo.initialX ?: foregroundDx,
                        monsterMovementInfo.initialY ?: foregroundDy,
                        animatorListener = Akme.animationListener(start = {
                            foregroundRotate = monsterMovementInfo.rotateMonster
                            monsterMovementInfo.initialX?.let { foregroundDx = it }
                            monsterMovementInfo.initialY?.let { foregroundDy = it }
                        }, end = animationEnd))
            }

            is DisplacementType.Vertical -> {
                val move: (Float, Float) -> Unit = { dx, dy ->
                    foregroundDx = dx
                    foregroundDy = dy
                }
                // For monsterSize 110, TopAppear passes 0.7 × 110 × 1 = 77 and TopAppearBack
                // passes -77.
                move.animateY(
                        monsterMovementInfo.distance * displacementType.value,
                        monsterMovementInfo.initialX ?: foregroundDx,
                        monsterMovementInfo.initialY ?: foregroundDy,
                        animatorListener = Akme.animationListener(start = {
                            foregroundRotate = monsterMovementInfo.rotateMonster
                            monsterMovementInfo.initialX?.let { foregroundDx = it }
                            monsterMovementInfo.initialY?.let { foregroundDy = it }
                        }, end = animationEnd))
            }

            is DisplacementType.Angle -> {
                val move: (Float, Float) -> Unit = { dx, dy ->
                    foregroundDx = dx
                    foregroundDy = dy
                }
                // The Angle values are taken as radians, as animate expects: -315 heads up-right and
                // -225 down-right, matching the monster's 45 and 135 degree turns.
                move.animate(
                        monsterMovementInfo.distance,
                        displacementType.value.toDouble(),
                        monsterMovementInfo.initialX ?: foregroundDx,
                        monsterMovementInfo.initialY ?: foregroundDy,
                        animatorListener = Akme.animationListener(start = {
                            foregroundRotate = monsterMovementInfo.rotateMonster
                            monsterMovementInfo.initialX?.let { foregroundDx = it }
                            monsterMovementInfo.initialY?.let { foregroundDy = it }
                        }, end = animationEnd))
            }
        }
    }

    companion object {
        /**
         * A single matrix shared by every instance. Its contents matter only within one
         * transformLayer call.
         */
        private val tempMatrix = Matrix()

        /**
         * Makes the monster bitmap 10% larger than the layer, for example 110 for a layerSize of
         * 100.
         */
        private const val DEF_MONSTER_SCALE_FACTOR = 1.1f
    }


}

/**
 * Arguments are given in the order rotateMonster, displacementType, initialX, initialY and
 * distance. Start points are bitmap centres as transformLayer places them.
 */
fun MonsterMovement.toMonsterMovementInfo(iconSize: Int, monsterSize: Int) = when (this) {
    // With iconSize 80 and monsterSize 110, the centre starts at (40, -55): centred across the
    // icon, with half the bitmap above its top edge, and turned upside down.
    MonsterMovement.TopAppear -> MonsterMovementInfo(
        180f,
        DisplacementType.Vertical(1f),
        iconSize * .5f,
        -monsterSize * .5f,
        monsterSize * .7f
    )
    // The centre starts at (40, 135) for iconSize 80 and monsterSize 110, half below the bottom
    // edge.
    MonsterMovement.BottomAppear -> MonsterMovementInfo(
        0f,
        DisplacementType.Vertical(-1f),
        iconSize * .5f,
        iconSize + monsterSize * .5f,
        monsterSize * .7f
    )
    // The centre starts at (-55, 40), half to the left of the icon's left edge, and the bitmap is
    // turned 90 degrees.
    MonsterMovement.LeftAppear -> MonsterMovementInfo(
        90f,
        DisplacementType.Horizontal(1f),
        -monsterSize * .5f,
        iconSize * .5f,
        monsterSize * .7f
    )
    // The centre starts at (-44, 135) for iconSize 80 and monsterSize 110, which is below and to
    // the left of the icon.
    MonsterMovement.LeftBottomAppear -> MonsterMovementInfo(
        45f,
        DisplacementType.Angle(-315f),
        -monsterSize * .4f,
        iconSize + monsterSize * .5f,
        monsterSize * 1f
    )
    // The centre starts at (-16.5, -58) for iconSize 80 and monsterSize 110, which is above and to
    // the left of the icon.
    MonsterMovement.LeftTopAppear -> MonsterMovementInfo(
        135f,
        DisplacementType.Angle(-225f),
        -monsterSize * .15f,
        -iconSize + monsterSize * .2f,
        monsterSize * 1f
    )
    // Back movements pass no start point, so they begin wherever the monster is. They keep the
    // forward movement's turn and reverse the sign of its displacement or distance.
    MonsterMovement.TopAppearBack -> MonsterMovementInfo(180f, DisplacementType.Vertical(-1f), null, null, monsterSize * .7f)
    MonsterMovement.BottomAppearBack -> MonsterMovementInfo(0f, DisplacementType.Vertical(1f), null, null, monsterSize * .7f)
    MonsterMovement.LeftAppearBack -> MonsterMovementInfo(90f, DisplacementType.Horizontal(-1f), null, null, monsterSize * .7f)
    MonsterMovement.LeftBottomAppearBack -> MonsterMovementInfo(45f, DisplacementType.Angle(225f), null, null, -monsterSize * 1f)
    MonsterMovement.LeftTopAppearBack -> MonsterMovementInfo(135f, DisplacementType.Angle(315f), null, null, -monsterSize * 1f)
    // The start point matches the parked position set in init, (-monsterSize, -monsterSize).
    MonsterMovement.NoMovement -> MonsterMovementInfo(0f, DisplacementType.Angle(0f), -monsterSize * 1f, -monsterSize * 1f, -monsterSize * 1f)
}
