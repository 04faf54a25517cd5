package com.bramerex.models

/**
 * Kids Launcher Application
 */
data class BrameRexApplication(
    val typeApplication: TypeApplication.KidLauncherApplications,
    val groupId: Long = 1): App
