/*
 * Shows a message panel with a text line, a banner image chosen by color and an icon chosen by
 * message kind. Callers fill it piece by piece through setText, setMonster and setTypeMessage, or
 * set the banner and icon together in one call. Each setter touches only its own child view, so
 * they can be called in any order and repeatedly.
 */
package com.bramerex.ui.commons.widgets

import akme.Akme
import akme.getCompatVectorDrawable
import akme.getMonsterDrawableBannerId
import akme.logException

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bramerex.R

class LauncherMessageView(context: Context,
                          attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.launcher_message, this)
    }

    /**
     * Overwrites whatever text the panel showed before.
     */
    fun setText(message: String) {
        findViewById<TextView>(R.id.launcher_message_text).text = message
    }

    /**
     * The banner resource id comes from getMonsterDrawableBannerId for the given color. Any
     * Throwable from that lookup or from setting the image is logged through Akme and swallowed,
     * so a failure leaves the placeholder with its previous image instead of crashing the caller.
     */
    fun setMonster(color: Int) {
        try {
            findViewById<ImageView>(R.id.launcher_message_placeholder)
                .setImageResource(resources.getMonsterDrawableBannerId(color))
        } catch (e: Throwable) {
            Akme.logException(e)
        }
    }

    /**
     * Compares the argument by equality against each known type in turn. Several types share an
     * icon: no-photos and no-videos both use the desert icon, and play-over and the ten-minute
     * warning both use the warning icon. A type that matches no branch leaves the current icon
     * unchanged.
     */
    fun setTypeMessage(typeMessage: TypeMessage) {
        if (typeMessage == TypeMessage.NoPhotosTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_desert_24dp))
        } else if (typeMessage == TypeMessage.NoVideosTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_desert_24dp))
        } else if (typeMessage == TypeMessage.PlayOverTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(
                    resources.getCompatVectorDrawable(R.drawable.ic_warning_10_min_24dp))
        } else if (typeMessage == TypeMessage.Warning10MinutesTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(
                    resources.getCompatVectorDrawable(R.drawable.ic_warning_10_min_24dp))
        } else if (typeMessage == TypeMessage.BedTimeTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_bed_time_24dp))
        } else if (typeMessage == TypeMessage.AppNotAllowedTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(
                    R.drawable.ic_not_allow_action_black_24dp))
        } else if (typeMessage == TypeMessage.TimeFinishedTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(
                    R.drawable.ic_time_finished_black_24dp))
        } else if (typeMessage == TypeMessage.EatTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_eat_black_24dp))
        } else if (typeMessage == TypeMessage.PickUpToysTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_pickup_toys_black_24dp))
        } else if (typeMessage == TypeMessage.HomeworkTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_homework_black_24dp))
        } else if (typeMessage == TypeMessage.ShowerTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_shower_black_24dp))
        } else if (typeMessage == TypeMessage.TutorTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_tutor_black_24dp))
        } else if (typeMessage == TypeMessage.BreakTypeMessage) {
            findViewById<ImageView>(R.id.launcher_message_icon)
                .setImageDrawable(resources.getCompatVectorDrawable(R.drawable.ic_break_black_24dp))
        }
    }

    /**
     * Because setMonster catches its own failures, the icon is still updated even when the banner
     * lookup throws.
     */
    fun setMonsterAndTypeMessage(color: Int, typeMessage: TypeMessage) {
        setMonster(color)
        setTypeMessage(typeMessage)
    }
}
