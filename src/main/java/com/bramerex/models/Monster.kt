/*
 * Defines six monsters, each pairing an integer id with a color resource and a drawable resource,
 * and turns a stored id back into its monster.
 */
package com.bramerex.models

import com.bramerex.R

/**
 * Monster
 */
sealed class Monster(val id: Int, val color: Int, val resDrawable: Int) {
    object BlueMonster: Monster(0, R.color.colorTheme0, R.drawable.monster_0)
    object OrangeMonster: Monster(1, R.color.colorTheme1, R.drawable.monster_1)
    object GreenMonster: Monster(2, R.color.colorTheme2, R.drawable.monster_2)
    object PinkMonster: Monster(3, R.color.colorTheme3, R.drawable.monster_3)
    object RedMonster: Monster(4, R.color.colorTheme4, R.drawable.monster_4)
    object PurpleMonster: Monster(5, R.color.colorTheme5, R.drawable.monster_5)
    companion object {
        /**
         * Ids 1 to 5 map to their own monster; 0 and any other value, such as -1 or 6, fall
         * through to BlueMonster.
         */
        fun toMonster(id: Int): Monster =
            when(id){
                OrangeMonster.id -> OrangeMonster
                GreenMonster.id -> GreenMonster
                PinkMonster.id -> PinkMonster
                RedMonster.id -> RedMonster
                PurpleMonster.id -> PurpleMonster
                else -> BlueMonster
            }
    }
}
