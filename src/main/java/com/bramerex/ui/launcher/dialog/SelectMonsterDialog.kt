/*
 * Shows an inflated layout holding six clickable frames. Tapping a frame logs an analytics event
 * and sends a SaveKidColorCommand through a repository model, each using the number zipIndex pairs
 * with that frame. Once the command's async run calls back, the dialog fires onDismiss and then
 * closes itself. Nothing else closes it, because no buttons are added.
 */
package com.bramerex.ui.launcher.dialog

import akme.monsterSelected
import akme.zipIndex
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.FrameLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.actors.repository.RepositoryStatelessModel
import com.bramerex.models.Commands
import com.bramerex.services.RepositoryService
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class SelectMonsterDialog(
) : DialogStateLossFragment() {


    /**
     * Built on first click, not at creation. It stays null if no activity is attached then, and
     * the call site's ?. then skips logging.
     */
    private val firebaseAnalytics by lazy {
        activity?.let {
            FirebaseAnalytics.getInstance(it)
        }
    }


    /**
     * Each dialog instance builds its own model and service.
     */
    private val repositoryModel = RepositoryStatelessModel(
        RepositoryService()
    )

    var onDismiss: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater = activity?.layoutInflater
        // With no activity the inflater is null, so the view is null and no frames get listeners.
        val view = inflater?.inflate(R.layout.select_monster_dialog_fragment, null)

        // The order of this list sets which number each frame sends, from the first id to the
        // sixth.
        val shapes = view?.run {
            listOf<FrameLayout>(
                findViewById(R.id.kid_dialog_monster_0_content),
                findViewById(R.id.kid_dialog_monster_1_content),
                findViewById(R.id.kid_dialog_monster_2_content),
                findViewById(R.id.kid_dialog_monster_3_content),
                findViewById(R.id.kid_dialog_monster_4_content),
                findViewById(R.id.kid_dialog_monster_5_content)
            )
        }.orEmpty()

        shapes.zipIndex().forEach { pair ->
            pair.first.setOnClickListener {
                firebaseAnalytics?.monsterSelected(pair.second.toInt())
                repositoryModel
                    .send(
                        Commands.SaveKidColorCommand(
                            pair.second.toInt()
                        )
                    )
                    .unsafeRunAsync {
                        // Runs only from the async callback, so the host is told before the dialog
                        // closes. Any outcome passed to the callback is ignored.
                        onDismiss()
                        dismiss()
                    }
            }
        }

        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setView(view)

        return alertDialogBuilder.create()
    }
}
