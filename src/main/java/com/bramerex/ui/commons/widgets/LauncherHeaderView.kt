/*
 * Drives a launcher header that shows the kid's photo avatar or a monster, a themed greeting, a
 * play-time icon and an animated message line. Setup inflates the layout, drops the content below
 * the status bar and, when hosted by an Activity, sizes the monster and message areas from one app
 * grid cell. setKid stores the kid that loadStateMessage later reads for its message options.
 * Every message change goes through animateMessage, which fades out, swaps the text, then scales
 * it back in.
 */
package com.bramerex.ui.commons.widgets

import akme.Akme
import akme.AnimationInfo
import akme.animateObject
import akme.animationEnd
import akme.animationStart
import akme.gone
import akme.getCompatVectorDrawable
import akme.getKidAvatar
import akme.getHi
import akme.getMonster
import akme.getMonsterRestrictedAreaSay
import akme.getMonsterSay
import akme.getThemeColor
import akme.getVectorDrawableByPercent
import akme.isLandscape
import akme.setIconByUri
import akme.size
import akme.statusBarHeight
import akme.tintColor
import akme.toPx
import akme.visible

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bramerex.R
import com.bramerex.models.Kid
import com.bramerex.models.TodayDailyState

import kotlinx.android.synthetic.main.launcher_header.view.*

class LauncherHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    // Null until setKid runs; loadStateMessage then passes no parent messages and onlyMyMessages
    // as false.
    private var kid: Kid? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.launcher_header, this)

        // The margin is only set when the params are this layout's LayoutParams type; otherwise
        // the content keeps its inflated position.
        launcher_header_content.layoutParams.let {
            if (it is LayoutParams) {
                it.topMargin = resources.statusBarHeight
            }
        }

        val padding = resources.getDimensionPixelSize(R.dimen.padding_grid)
        val appsColumns = resources.getInteger(R.integer.apps_columns)
        (context as? Activity)?.let {
            // Width of one app grid cell, so the header lines up with the apps grid
            val size = it.windowManager.size.first
            // Example: a 1080 px window, 16 px padding and 4 columns give 1080 - 128 = 952, so
            // each cell is 952 / 4 = 238 px (integer division drops any remainder).
            val parentWidth = size - (padding * appsColumns * 2)
            val gridItemWidth = parentWidth / appsColumns

            // Half of the cell width left over after the icon size minus toPx(8f); with a 238 px
            // cell, a 144 px icon and 24 px from toPx, this is (238 - 120) / 2 = 59.
            val centerItemMargin =
                (gridItemWidth - (it.resources.getDimensionPixelSize(R.dimen.app_icon_size) -
                        it.resources.toPx(8f))) / 2

            launcher_header_monster_content.minimumWidth = gridItemWidth

            // If the context is not an Activity, none of this block runs and the widths and
            // margins stay as inflated.
            if (it.isLandscape) {
                (launcher_header_monster_content.layoutParams as? LayoutParams)?.let {
                    // In landscape the monster starts one full cell plus two paddings in from the
                    // left.
                    it.leftMargin = padding * 2 + gridItemWidth
                }
                (launcher_header_monster_tell_content.layoutParams as? LayoutParams)?.let {
                    it.rightMargin = centerItemMargin + gridItemWidth + padding * 2
                }
            } else {
                (launcher_header_monster_tell_content.layoutParams as? LayoutParams)?.let {
                    it.rightMargin = centerItemMargin
                }
            }
        }
    }

    fun setKid(kid: Kid) {
        this.kid = kid

        val themeColor = resources.getThemeColor(kid)
        val avatar = context.getKidAvatar()
        // The avatar and the monster are exclusive: exactly one of the two views is made visible.
        if (avatar != null) {
            launcher_header_avatar.visible()
            launcher_header_monster.gone()
            Glide.with(context).setIconByUri(context, launcher_header_avatar, Uri.parse(avatar))
        } else {
            launcher_header_avatar.gone()
            launcher_header_monster.visible()
            launcher_header_monster.setMonster(kid.getMonster())
        }
        launcher_header_name.text = resources.getHi(kid)
        launcher_header_name.setTextColor(themeColor)
        launcher_header_icon_tell.tintColor(themeColor)
    }

    // Tints with the passed kid, not the stored one, and skips the tint when it is null.
    fun reloadPlayState(today: TodayDailyState, kid: Kid?) {

        loadStateMessage(today)

        // A limit of zero or less hides the icon.
        if (today.playTimeLimit > 0) {
            launcher_header_icon_tell.visible()
            launcher_header_icon_tell.setImageDrawable(resources.getCompatVectorDrawable(today.playPercent.getVectorDrawableByPercent()))
            kid?.let {
                val themeColor = resources.getThemeColor(it)
                launcher_header_icon_tell.tintColor(themeColor)
            }
        } else {
            launcher_header_icon_tell.gone()
        }
    }

    fun loadPinAreaMessage() {
        animateMessage(resources.getString(R.string.monster_say_pin_access))
        // The monster is only animated when no avatar is set, since that is the only case where
        // setKid shows it.
        if (context.getKidAvatar() == null) {
            launcher_header_monster.randomAnimateMonster()
        }
    }

    fun loadRestrictedAreaMessage() {
        animateMessage(resources.getMonsterRestrictedAreaSay())
        if (context.getKidAvatar() == null) {
            launcher_header_monster.randomAnimateMonster()
        }
    }

    fun loadStateMessage(today: TodayDailyState) {
        animateMessage(resources.getMonsterSay(today.playState, kid?.parentMessages, kid?.onlyMyMessages ?: false))
        if (context.getKidAvatar() == null) {
            launcher_header_monster.randomAnimateMonster()
        }
    }

    private fun animateMessage(message: String) {
        val fadeOut =
            launcher_header_message.animateObject(
                AnimationInfo.FadeOut(100),
                animatorListener = Akme.animationEnd {
                    // The text is swapped when the fade-out ends, so the change happens while the
                    // view is transparent.
                    launcher_header_message.text = message
                })

        val fadeIn =
            launcher_header_message.animateObject(
                AnimationInfo.ScaleXIn(100),
                animatorListener = Akme.animationStart {
                    // Alpha is reset because the fade-out left it transparent; a pivot at the left
                    // edge and mid-height makes the scale-in grow from the left.
                    launcher_header_message.alpha = 1f
                    launcher_header_message.pivotX = 0f
                    launcher_header_message.pivotY = (launcher_header_message.height / 2).toFloat()
                })

        AnimatorSet().apply {
            // Sequential play keeps the text swap before the scale-in.
            playSequentially(fadeOut, fadeIn)
            start()
        }

    }
}
