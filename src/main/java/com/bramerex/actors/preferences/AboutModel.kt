/*
 * Maps commands to deferred IO actions yielding a string. Only the redeem-code command does work
 * here, through the Firebase service.
 */
package com.bramerex.actors.preferences

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.toIO
import com.bramerex.services.FirebaseService

class AboutModel(
    val firebaseService: FirebaseService) {

    fun send(command: Commands): IO<String> =
        when (command) {
            is Commands.RedeemCodeCommand -> binding {
                val s  = firebaseService.redeemCode(command.code).bind()
                // Runs only after redeemCode succeeds. Its own result is dropped, and the redeem
                // string is returned.
                firebaseService.updateCode(command.code).bind()
                s
            }
            else -> command.toIO()
        }
}
