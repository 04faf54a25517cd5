/*
 * Turns preference commands into IO actions that read or write through the repository and publish
 * what they load into observable state holders. Each load command runs a binding that waits for
 * the repository result and then posts it to the matching state. Observers see new values only
 * after the caller runs the returned IO.
 */
package com.bramerex.actors.preferences

import akme.State
import androidx.lifecycle.ViewModel
import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Application
import com.bramerex.models.Commands
import com.bramerex.models.GroupApp
import com.bramerex.models.Kid
import com.bramerex.models.BrameRexApplication
import com.bramerex.models.TypeApplication
import com.bramerex.models.toIO
import com.bramerex.services.RepositoryService

class ParentalControlModel(val repositoryService: RepositoryService) : ViewModel() {

  val groupsState = State<List<GroupApp>>()
  val applicationsState = State<List<Application>>()
  val brameRexApplicationsState = State<List<Application>>()
  val kidState = State<Kid>()

  fun send(command: Commands): IO<Unit> = when (command) {
    is Commands.LoadGroupsCommand -> binding {
      val groupApps = !repositoryService.getGroupApps()
      groupsState.postValue(groupApps)
    }
    is Commands.LoadAppsByGroupCommand -> binding {
      val apploads = !repositoryService.getAppsByGroup(command.kidId, command.groupId)
      applicationsState.postValue(apploads)
    }
    is Commands.LoadKidLauncherAppsCommand -> binding {
      val brameRexApps = !repositoryService.getBrameRexApps(command.kidId)
      val brameRexAppsTypes = brameRexApps.map { it.typeApplication }
      // Keeps only kid launcher types not yet saved for this kid. For example, if all() yields
      // three types and one is already saved, two applications are posted.
      val typeBrameRexApplicationsThatAreNotInTheApps = TypeApplication.KidLauncherApplications.all().
              filter { it !in brameRexAppsTypes }
      val apploads = Application.getApplications(typeBrameRexApplicationsThatAreNotInTheApps)
      brameRexApplicationsState.postValue(apploads)
    }
    is Commands.AddKidLauncherAppCommand -> repositoryService.saveBrameRexApp(BrameRexApplication(command.app))
    is Commands.DeleteKidLauncherAppCommand -> repositoryService.deleteBrameRexApp(BrameRexApplication(command.app))
    is Commands.LoadKidCommand -> binding {
      val kid = !repositoryService.getKidOrCreate()
      kidState.postValue(kid)
    }
    else -> command.toIO()
  }
}
