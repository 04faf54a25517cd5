package com.bramerex.models

/**
 * Not sealed, so a when over Commands needs an else branch to be exhaustive; each command is
 * nested here.
 */
abstract class Commands {
    /**
     * kidId falls back to 1 when a caller omits it, as in the other kid-scoped commands.
     */
    data class OpenAppByPackageNameCommand(val packageName: String, val kidId: Long = 1L) : Commands()
    data class OpenAlbumCommand(val photos: List<PhotoAlbum>, val position: Int, val kidId: Long = 1L) : Commands()
    data class OpenVideoCommand(val videos: List<Video>, val position: Int, val color: Int?, val kidId: Long = 1L) : Commands()
    data class OpenKidsPreferencesCommand(val kidId: Long = 1L) : Commands()
    object OpenGooglePlayCommand : Commands()
    object OpenAndroidSettingsCommand : Commands()
    object OpenWizardCommand : Commands()
    object OpenBrameRexOnGooglePlayCommand : Commands()
    data class OpenRemoteCommand(val result: Int) : Commands()
    data class OpenPurchaseCommand(val result: Int) : Commands()
    object OpenBrameRexRemoteCommand : Commands()
    data class OpenColorByNumberCommand(val json: String, val result: Int) : Commands()
    data class InitiatePurchaseFlowCommand(val kidPurchase: KidPurchase) : Commands()
    object UpdatePurchasesCommand : Commands()
    object PurchasesDetailsCommand : Commands()
    data class RedeemCodeCommand(val code: String) : Commands()
}
