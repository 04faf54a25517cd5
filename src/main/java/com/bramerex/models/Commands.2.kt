package com.bramerex.models

/**
 * Sealed, so an exhaustive `when` over Commands needs no else branch and must handle any new
 * subtype.
 */
sealed class Commands {
    object InitViewCommand: Commands()
    class AuthenticationCommand(val password: String): Commands()
    object AddLauncherAppCommand: Commands()

    /**
     * kidId defaults to 1 when omitted, as in the other kid-scoped commands.
     */
    data class LoadGroupsCommand(val kidId: Long = 1): Commands()
    data class LoadGroupCommand(val groupId: Long): Commands()
    object LoadPlayTimeCommand: Commands()
    object SaveAllDataCommand: Commands()

    data class LoadAppsCommand(val kidId: Long = 1): Commands()
    data class LoadAppsByGroupCommand(val kidId: Long = 1, val groupId: Long): Commands()
    data class LoadKidLauncherAppsCommand(val kidId: Long = 1): Commands()
    data class AddKidLauncherAppCommand(val kidId: Long = 1, val app: TypeApplication.KidLauncherApplications): Commands()
    data class DeleteKidLauncherAppCommand(val kidId: Long = 1, val app: TypeApplication.KidLauncherApplications): Commands()

    data class SaveGroupCommand(val name: String): Commands()
    class UpdateGroupCommand(val groups: List<Group>): Commands()
    data class UpdateNameGroupCommand(val id: Long, val name: String): Commands()
    data class UpdatePlayTimeGroupCommand(val groups: List<Long>, val day: DayOfWeek?): Commands()
    data class DeleteGroupCommand(val groupId: Long): Commands()

    data class LoadPhotosCommand(val kidId: Long = 1): Commands()
    /**
     * Not a data class, so instances compare by reference, even with equal kid and bytes.
     */
    class UpdateKidCommand(val kid: KidAccount, val img: ByteArray?): Commands()
}
