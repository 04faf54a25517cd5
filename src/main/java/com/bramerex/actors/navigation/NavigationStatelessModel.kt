/*
 * Maps navigation commands to IO actions that open screens or apps through the context service.
 * Opening an app, album, video or kid preferences first records an Event for the kid through the
 * repository and then launches. The other open commands call the context service directly, and
 * unmatched commands go to their own toIO conversion. Because the bound steps run in order, a
 * failed event save stops the launch that follows it.
 */
package com.bramerex.actors.navigation

import arrow.effects.IO
import arrow.effects.extensions.io.monad.binding
import com.bramerex.models.Commands
import com.bramerex.models.EventAction
import com.bramerex.models.EventAction.LaunchAlbumAction
import com.bramerex.models.EventAction.LaunchAppAction
import com.bramerex.models.EventAction.LaunchCameraAction
import com.bramerex.models.EventAction.LaunchColorByNumberAction
import com.bramerex.models.EventAction.LaunchKidPreferencesAction
import com.bramerex.models.EventAction.LaunchPaintAction
import com.bramerex.models.EventAction.LaunchPhotoEditorAction
import com.bramerex.models.EventAction.LaunchVideoAction
import com.bramerex.models.Event
import com.bramerex.models.TypeApplication.KidLauncherApplication
import com.bramerex.models.TypeApplication.KidLauncherApplications.Camera
import com.bramerex.models.TypeApplication.KidLauncherApplications.ColorByNumber
import com.bramerex.models.TypeApplication.KidLauncherApplications.Paint
import com.bramerex.models.TypeApplication.KidLauncherApplications.PhotoEditor
import com.bramerex.models.toIO
import com.bramerex.services.ContextService
import com.bramerex.services.RepositoryService
import java.util.Date

class NavigationStatelessModel(
        val contextService: ContextService,
        val repositoryService: RepositoryService
) {

    fun send(command: Commands): IO<Unit> = when (command) {

        is Commands.OpenAppCommand -> binding {
            // Only kid-launcher built-ins get their own action: a KidLauncherApplication whose app
            // is Paint logs LaunchPaintAction, while any other built-in or an ordinary installed
            // app logs the generic LaunchAppAction.
            val action: EventAction = when {
                // The is check smart-casts typeApplication so that its app can be compared.
                command.app.typeApplication is KidLauncherApplication -> when {
                    command.app.typeApplication.app == Camera -> LaunchCameraAction
                    command.app.typeApplication.app == PhotoEditor -> LaunchPhotoEditorAction
                    command.app.typeApplication.app == Paint -> LaunchPaintAction
                    command.app.typeApplication.app == ColorByNumber -> LaunchColorByNumberAction
                    else -> LaunchAppAction
                }
                else -> LaunchAppAction
            }
            // The event target is the package name and class name joined by a colon, and the
            // timestamp is taken with Date() when this step runs.
            !repositoryService.saveEvent(Event(command.kidId, action, "${command.app.packageName}:${command.app.className}", Date()))
            !contextService.startApplication(command.app)
        }

        is Commands.OpenAppPromotedCommand -> contextService.startAppPromoted(command.code)

        is Commands.OpenBrameRexDetailsCommand -> contextService.startBrameRexDetails()

        is Commands.OpenAppByPackageNameCommand -> contextService.startApplication(command.packageName)

        is Commands.OpenAlbumCommand -> binding {
            // Album, video and preferences events carry no package target, unlike app launches.
            !repositoryService.saveEvent(Event(command.kidId, LaunchAlbumAction, "", Date()))
            !contextService.startAlbumActivity(command.photos, command.position)
        }

        is Commands.OpenVideoCommand -> binding {
            !repositoryService.saveEvent(Event(command.kidId, LaunchVideoAction, "", Date()))
            // Passes the list and start position through unchanged, plus the colour used by the
            // video screen.
            !contextService.startVideoActivity(command.videos, command.position, command.color)
        }

        is Commands.OpenKidsPreferencesCommand -> binding {
            !repositoryService.saveEvent(Event(command.kidId, LaunchKidPreferencesAction, "", Date()))
            !contextService.startPreferences()
        }

        is Commands.OpenGooglePlayCommand -> contextService.startGooglePlay()

        is Commands.OpenAndroidSettingsCommand -> contextService.startAndroidSetting()

        is Commands.OpenRemoteCommand -> contextService.startRemote(command.result)

        is Commands.OpenWizardCommand -> contextService.startWizard()

        is Commands.OpenPurchaseCommand -> contextService.startPurchase(command.result)

        is Commands.OpenBrameRexOnGooglePlayCommand -> contextService.startBrameRexOnGooglePlay()

        is Commands.OpenColorByNumberCommand -> contextService.startColorByNumberGame(command.json, command.result)

        else -> command.toIO()

    }

}
