/*
 * Shows this device's Android id as a QR code and keeps a list of connected parent devices in sync
 * with the Firebase node relations/<android id>. onCreate registers the view-model observers,
 * attaches a listener on that node and sends the first loads. Each change under the node triggers
 * a fresh parent-device load through the view model, whose viewState picks which one of progress
 * bar, list or message is visible. The listener is detached in onDestroy, and a menu action sends
 * a server update command for the same id.
 */
package com.bramerex.ui.remote

import akme.Akme
import akme.getAndroidId
import akme.getThemeColor
import akme.gone
import akme.openRemote
import akme.toPx
import akme.toast
import akme.unsafeRunAsyncWithException
import akme.unsafeRunAsyncWithLog
import akme.upperOrEqualToLollipop
import akme.visible

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import arrow.core.Either

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.bramerex.R
import com.bramerex.actors.remote.RemoteModel
import com.bramerex.actors.remote.RemoteModelFactory
import com.bramerex.models.Commands.FirebaseUpdateNotificationCommand
import com.bramerex.models.Commands.LoadKidCommand
import com.bramerex.models.Commands.LoadParentModelDevicesCommand
import com.bramerex.models.Kid
import com.bramerex.models.Notifications.DefaultFailedNotification
import com.bramerex.models.ParentDevice
import com.bramerex.models.ViewItemState.FailedViewState
import com.bramerex.models.ViewItemState.SuccessViewState
import com.bramerex.models.ViewItemState.WaitingViewState
import com.bramerex.models.ViewState
import com.bramerex.services.ApiService
import com.bramerex.services.FirebaseInstanceService
import com.bramerex.services.FirebaseService
import com.bramerex.services.RepositoryService
import com.bramerex.ui.remote.adapters.ParentDevicesAdapter

import kotlinx.android.synthetic.main.remote_activity.*

class RemoteActivity : AppCompatActivity(), FirebaseInstanceService {

    // Created on first access, which happens in onCreate through openRemote.
    private val firebaseAnalytics: FirebaseAnalytics? by lazy { FirebaseAnalytics.getInstance(this) }

    // Root reference. Every path used here starts at relations below it, and onDestroy rebuilds
    // the same path to detach.
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    // Keeps the exact listener instance attached in initDatabaseListener so onDestroy can remove
    // it. It is null before attaching and after removal.
    private var relationsListener: ValueEventListener? = null

    // ViewModelProviders returns the RemoteModel already held for this activity if one survived a
    // configuration change, so the factory and its three services are used only when none exists
    // yet.
    private val remoteModel: RemoteModel by lazy {
        ViewModelProviders.of(
            this,
            RemoteModelFactory(
                this,
                FirebaseService(),
                ApiService(),
                RepositoryService()
            )
        ).get(RemoteModel::class.java)
    }

    override val activity: Activity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.remote_activity)

        firebaseAnalytics?.openRemote()

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        observeModel()

        initDatabaseListener()

        qr_message.text = getString(R.string.remote_message)

        // The QR encodes getAndroidId(), the same key under relations that the listener and parent
        // removal use. The size is 240 passed through resources.toPx.
        qr_image.setQR(getAndroidId(), resources.toPx(240f))

        // The loaded Kid arrives later through kidState, not as a return value.
        remoteModel.send(LoadKidCommand).unsafeRunAsyncWithLog()

        // This starts the first device load. Firebase also calls the listener attached above once
        // with the node's current value, so the list can be requested twice at start.
        reloadConnectedDevices()
    }

    private fun initDatabaseListener() {
        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This runs after every change under the node, including removals made from the
                // adapter in loadDevices. The snapshot is ignored and the list is fetched again
                // through the model.
                reloadConnectedDevices()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }

        database.child("relations")
            .child(getAndroidId())
            .addValueEventListener(listener)
        relationsListener = listener
    }

    private fun reloadConnectedDevices() {
        // Load failures are passed to remoteModel.notification as DefaultFailedNotification rather
        // than thrown.
        remoteModel.send(LoadParentModelDevicesCommand(getAndroidId()))
            .unsafeRunAsyncWithException { error ->
                remoteModel.notification(DefaultFailedNotification(error))
            }
    }

    private fun observeModel() {
        remoteModel.kidState.observe(
            this,
            Observer<Kid> { kid ->
                kid?.let {
                    loadKid(it)
                }
            }
        )

        remoteModel.parentDevicesState.observe(
            this,
            Observer<List<ParentDevice>> { devices ->
                devices?.let {
                    loadDevices(it)
                }
            }
        )

        remoteModel.viewState.observe(
            this,
            Observer<ViewState> { viewState ->
                when {
                    // A null viewState matches no branch and leaves the views as they are. Waiting
                    // is compared by equality, the other two states by type.
                    viewState?.state == WaitingViewState -> {
                        showLoading()
                    }
                    viewState?.state is SuccessViewState -> {
                        val state = viewState.state as SuccessViewState

                        when {
                            // A successful load that is empty shows the empty message with a
                            // reload button instead of an empty list.
                            state.empty -> showError(Error.EmptyError)
                            else -> showData()
                        }
                    }
                    viewState?.state is FailedViewState -> {
                        showError(Error.UnknownError)
                    }
                }
            }
        )
    }

    override fun onDestroy() {
        // This detaches using the same relations/<android id> path as initDatabaseListener. A
        // Firebase listener stays attached until removed, so without this it would keep triggering
        // loads after the activity is gone.
        relationsListener?.let {
            database.child("relations").child(getAndroidId()).removeEventListener(it)
        }
        relationsListener = null
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.remote_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_update_server -> {
                remoteModel.send(FirebaseUpdateNotificationCommand(getAndroidId()))
                    .unsafeRunAsync {
                        // The result callback is not assumed to run on the main thread, so the
                        // toasts go through runOnUiThread. Right shows the success text and Left
                        // the error text.
                        runOnUiThread {
                            when (it) {
                                is Either.Right -> {
                                    toast(R.string.server_updated)
                                }
                                is Either.Left -> {
                                    toast(R.string.server_updated_error)
                                }
                            }
                        }
                    }

                // The item counts as handled as soon as the command starts. The outcome is
                // reported later only by toast.
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun loadKid(kid: Kid) {
        val kidColor = resources.getThemeColor(kid)

        // statusBarColor is set only from Lollipop on, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must
        // be on for it to be drawn. Earlier versions get only the toolbar color.
        if (Akme.upperOrEqualToLollipop()) {
            with(window) {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = kidColor
            }
        }

        toolbar.setBackgroundColor(kidColor)
    }

    // Clicking a parent writes null to relations/<android id>/parentIds/<parentId>, which Firebase
    // treats as deleting that child.
    private fun loadDevices(devices: List<ParentDevice>) {
        // A new adapter is set on every emitted list. A removed parent leaves this device's
        // relations node, whose listener then reloads the list.
        remote_recycler.adapter = ParentDevicesAdapter(devices) { parentId ->
            database.child("relations").child(getAndroidId()).child("parentIds").child(parentId).setValue(null)
        }
    }

    // Each of showLoading, showData and showError leaves exactly one of progress bar, list and
    // message visible.
    private fun showLoading() {
        remote_progress_bar.visible()
        remote_recycler.gone()
        remote_message.gone()
    }

    private fun showData() {
        remote_progress_bar.gone()
        remote_recycler.visible()
        remote_message.gone()
    }

    // Both cases set the same reload label and click action and differ only in the message text.
    // The click calls reloadConnectedDevices, the same path the database listener uses.
    private fun showError(error: Error) {
        remote_progress_bar.gone()
        remote_recycler.gone()
        remote_message.visible()

        when (error) {
            Error.EmptyError -> {
                val message = getString(R.string.message_error_empty)

                remote_message.setMessage(message)

                val buttonLabel = getString(R.string.reload)

                remote_message.setButtonLabel(buttonLabel)

                remote_message.setOnClickListener {
                    reloadConnectedDevices()
                }
            }
            Error.UnknownError -> {
                val message = getString(R.string.message_error_unknown)

                remote_message.setMessage(message)

                val buttonLabel = getString(R.string.reload)

                remote_message.setButtonLabel(buttonLabel)

                remote_message.setOnClickListener {
                    reloadConnectedDevices()
                }
            }
        }
    }

    private fun quit() {
        toast(R.string.launcher_menu_item_remote_disconnected_title)

        finish()
    }

    // The viewState observer creates these: EmptyError for an empty success and UnknownError for a
    // failed state.
    private sealed class Error {

        object EmptyError : Error()

        object UnknownError : Error()

    }

}
