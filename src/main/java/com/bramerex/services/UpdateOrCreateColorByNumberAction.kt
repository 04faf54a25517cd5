/*
 * Upserts the record whose jsonName matches: a found record gets the new jsonGame, otherwise a new
 * one is saved with the service's next id.
 */
package com.bramerex.services

import com.bramerex.models.ColorByNumberRepository
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save

internal class UpdateOrCreateColorByNumberAction(
    private val service: RepositoryService,
    private val jsonName: String,
    private val jsonGame: String) : () -> Unit {

    override fun invoke() {
        ColorByNumberRepository().queryFirst { equalTo("jsonName", jsonName) }
            ?.apply {
                // The qualified this picks the constructor value, because inside apply a bare
                // jsonGame names the record's own field.
                this.jsonGame = this@UpdateOrCreateColorByNumberAction.jsonGame
                save()
            } ?: ColorByNumberRepository(service.nextColorByNumberId(), jsonName, jsonGame)
            .save()
    }


}
