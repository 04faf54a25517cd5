/*
 * Names the kinds of resting time by string id and converts each kind to its matching message
 * type.
 */
package com.bramerex.models

import com.bramerex.ui.commons.widgets.TypeMessage

sealed class RestingTime(val id: String) {
    object Eat : RestingTime("eat")
    object PickUpToys : RestingTime("pick_up_toys")
    object Homework : RestingTime("homework")
    object Shower : RestingTime("shower")
    object Tutor : RestingTime("tutor")
    object Break : RestingTime("break")

    /**
     * The when covers every sealed object, so adding a kind without a branch fails to compile.
     */
    fun toTypeMessage() = when(this) {
        Eat -> TypeMessage.EatTypeMessage
        PickUpToys -> TypeMessage.PickUpToysTypeMessage
        Homework -> TypeMessage.HomeworkTypeMessage
        Break -> TypeMessage.BreakTypeMessage
        Shower -> TypeMessage.ShowerTypeMessage
        Tutor -> TypeMessage.TutorTypeMessage
    }

    companion object {
        /**
         * Unknown ids fall back to Break, so "nap" and "break" both return Break.
         */
        fun apply(id: String) = when(id) {
            Eat.id -> Eat
            PickUpToys.id -> PickUpToys
            Homework.id -> Homework
            Shower.id -> Shower
            Tutor.id -> Tutor
            else -> Break
        }
    }
}
