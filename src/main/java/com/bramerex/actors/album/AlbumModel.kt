/*
 * Turns each Commands value into a lazy Arrow IO action that runs only when the caller executes
 * it: loading fetches or creates the kid and publishes it through kidState, deleting removes a
 * photo's file and then its repository record, and other commands fall through to toIO.
 */
package com.bramerex.actors.album

import akme.AkmeException
import akme.State

import android.net.Uri

import androidx.lifecycle.ViewModel

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding

import com.bramerex.models.Commands
import com.bramerex.models.Kid
import com.bramerex.models.toIO
import com.bramerex.services.AlbumService
import com.bramerex.services.RepositoryService

class AlbumModel(val albumService: AlbumService,
                 val repositoryService: RepositoryService) : ViewModel() {

    val kidState = State<Kid>()


    fun send(command: Commands): IO<Unit> =
            when (command) {
                is Commands.LoadKidCommand -> binding {
                    val kid = !repositoryService.getKidOrCreate()
                    kidState.postValue(kid)
                }

                is Commands.DeletePhotoCommand -> command.photoAlbum.id?.let {
                    binding {
                        val uri = Uri.parse(command.photoAlbum.file)
                        !albumService.deleteFile(uri)
                        !repositoryService.deletePhotoAlbums(it.toLong())
                    }
                } ?: IO.raiseError(AkmeException.RepositoryException("id not found"))

                else -> command.toIO()
            }

}
