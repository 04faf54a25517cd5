/*
 * Lists the monster movement states as singleton objects. getBack maps each entry movement to its
 * matching back movement, and each back movement to NoMovement, so two calls starting from any
 * entry movement end at NoMovement.
 */
package com.bramerex.ui.commons.widgets

sealed class MonsterMovement {
    object LeftBottomAppear : MonsterMovement()
    object LeftBottomAppearBack : MonsterMovement()
    object TopAppear : MonsterMovement()
    object TopAppearBack : MonsterMovement()
    object BottomAppear : MonsterMovement()
    object BottomAppearBack : MonsterMovement()
    object LeftAppear : MonsterMovement()
    object LeftAppearBack : MonsterMovement()
    object LeftTopAppear : MonsterMovement()
    object LeftTopAppearBack : MonsterMovement()
    object NoMovement : MonsterMovement()

    companion object {
        /**
         * The when is exhaustive over the sealed subclasses, so a new subclass without a branch
         * fails to compile. For example, TopAppear goes to TopAppearBack, then to NoMovement.
         */
        fun getBack(movement: MonsterMovement) = when (movement) {
            LeftBottomAppear -> LeftBottomAppearBack
            LeftTopAppear -> LeftTopAppearBack
            TopAppear -> TopAppearBack
            BottomAppear -> BottomAppearBack
            LeftAppear -> LeftAppearBack
            LeftBottomAppearBack -> NoMovement
            LeftTopAppearBack -> NoMovement
            TopAppearBack -> NoMovement
            BottomAppearBack -> NoMovement
            LeftAppearBack -> NoMovement
            NoMovement -> NoMovement
        }

        /**
         * Holds only the five entry movements and leaves out the back variants and NoMovement.
         */
        fun allMovements() = listOf(LeftBottomAppear, LeftTopAppear, BottomAppear, TopAppear, LeftAppear)
    }
}
