/*
 * Pairs the full app list with the list of selected apps.
 */
package com.bramerex.models

data class AppSelectionState(val apps: List<Application>, val selectedApps: List<Application>) : State
