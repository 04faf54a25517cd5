package com.bramerex.models

import arrow.effects.IO

/**
 * Always yields a failed IO naming the command's class, never a value.
 */
fun<T> Commands.toIO(): IO<T>
        = IO.raiseError(IllegalArgumentException("${this.javaClass.simpleName} command doesn't exist"))
