/*
 * Bundles a monster's rotation, displacement type, optional start position and distance.
 */
package com.bramerex.ui.commons.widgets

data class MonsterMovementInfo(
    val rotateMonster: Float,
    val displacementType: DisplacementType,
    val initialX: Float?,
    val initialY: Float?,
    val distance: Float
)
