/*
 * Maps a stored integer id to one of three sex values; any id other than 1 or 2 falls back to
 * DoesNotMatter.
 */
package com.bramerex.models

/**
 * KidSex
 */
sealed class KidSex(val id: Int){
    object DoesNotMatter: KidSex(0)
    object Boy: KidSex(1)
    object Girl: KidSex(2)
    companion object {
        fun toSex(id: Int): KidSex =
            when(id){
                Boy.id -> Boy
                Girl.id -> Girl
                else -> DoesNotMatter
            }
    }
}
