/*
 * Shows a confirmation dialog with an image that logs an analytics event when opened and, on OK,
 * logs another and asks the fragment returned by targetFragmentAdded to save a video.
 */
package com.bramerex.ui.preferences.dialogs

import akme.bigBuckBunnyAdded
import akme.openOnlineVideosDialog
import akme.targetFragmentAdded

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView

import com.google.firebase.analytics.FirebaseAnalytics
import com.bramerex.R
import com.bramerex.services.ContextService
import com.bramerex.ui.commons.dialogs.DialogStateLossFragment

class OnlineVideosDialog : DialogStateLossFragment(), ContextService {

  /**
   * Resolved on first use; stays null when no activity is attached, so every analytics call is
   * skipped.
   */
  private val firebaseAnalytics: FirebaseAnalytics? by lazy {
    activity?.let { FirebaseAnalytics.getInstance(it) }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

    val builder = AlertDialog.Builder(activity)
    firebaseAnalytics?.openOnlineVideosDialog()
    val bugView = ImageView(context)
    bugView.setImageResource(R.drawable.bigbug)
    builder.setTitle(R.string.preferences_big_buck_title)
      .setMessage(R.string.preferences_big_buck_title_message)
      .setView(bugView)
      .setPositiveButton(R.string.ok) { _, _ ->
        firebaseAnalytics?.bigBuckBunnyAdded()
        (targetFragmentAdded() as VideosDialogListener?)?.saveBigBuckBunny()
      }
      .setNegativeButton(R.string.cancel) { _, _ -> }

    return builder.create()
  }
}
