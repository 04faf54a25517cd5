/*
 * Passes a message naming the notification's class to akme's toIO, yielding IO<Unit>.
 */
@file:JvmName("NotificationsKt")

package com.bramerex.models

import akme.toIO
import arrow.effects.IO

fun Notifications.toIO(): IO<Unit> = toIO("${javaClass.simpleName} notification doesn't exist")
