package com.bramerex.ui.preferences

import com.bramerex.models.Application
import com.bramerex.models.GroupApp

/**
 * Callback to apply Kids Launcher application and groups of apps*/
interface ParentalAppsListener {

    //region Methods

    fun loadBrameRexApps(apps: List<Application>)

    /**
     * Separate from loadBrameRexApps, so each app list arrives through its own call.
     */
    fun loadApps(apps: List<Application>)

    fun loadGroups(groups: List<GroupApp>)

    //endregion
}
