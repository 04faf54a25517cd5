package com.bramerex.ui.commons.widgets

/**
 * Worked example with iconSize 100 and monsterSize 40: TopAppear starts at (50, -20), centred on
 * the icon and half a monster above it, and travels 28.
 */
fun MonsterMovement.toMonsterMovementInfo(iconSize: Int, monsterSize: Int) = when (this) {
    MonsterMovement.TopAppear -> MonsterMovementInfo(
        180f,
        DisplacementType.Vertical(1f),
        iconSize * .5f,
        -monsterSize * .5f,
        monsterSize * .7f
    )
    MonsterMovement.BottomAppear -> MonsterMovementInfo(
        0f,
        DisplacementType.Vertical(-1f),
        iconSize * .5f,
        iconSize + monsterSize * .5f,
        monsterSize * .7f
    )
    MonsterMovement.LeftAppear -> MonsterMovementInfo(
        90f,
        DisplacementType.Horizontal(1f),
        -monsterSize * .5f,
        iconSize * .5f,
        monsterSize * .7f
    )
    MonsterMovement.LeftBottomAppear -> MonsterMovementInfo(
        45f,
        DisplacementType.Angle(-315f),
        -monsterSize * .4f,
        iconSize + monsterSize * .5f,
        monsterSize * 1f
    )
    MonsterMovement.LeftTopAppear -> MonsterMovementInfo(
        135f,
        DisplacementType.Angle(-225f),
        -monsterSize * .15f,
        -iconSize + monsterSize * .2f,
        monsterSize * 1f
    )
    // Back variants give no start point. The straight ones keep their appear rotation and reverse
    // the direction sign. The diagonal ones change the angle and use a negative distance.
    MonsterMovement.TopAppearBack -> MonsterMovementInfo(180f, DisplacementType.Vertical(-1f), null, null, monsterSize * .7f)
    MonsterMovement.BottomAppearBack -> MonsterMovementInfo(0f, DisplacementType.Vertical(1f), null, null, monsterSize * .7f)
    MonsterMovement.LeftAppearBack -> MonsterMovementInfo(90f, DisplacementType.Horizontal(-1f), null, null, monsterSize * .7f)
    MonsterMovement.LeftBottomAppearBack -> MonsterMovementInfo(45f, DisplacementType.Angle(225f), null, null, -monsterSize * 1f)
    MonsterMovement.LeftTopAppearBack -> MonsterMovementInfo(135f, DisplacementType.Angle(315f), null, null, -monsterSize * 1f)
    MonsterMovement.NoMovement -> MonsterMovementInfo(0f, DisplacementType.Angle(0f), -monsterSize * 1f, -monsterSize * 1f, -monsterSize * 1f)
}
