/*
 * Runs syncServerGroups through safely, labelled with the message "groups refresh".
 */
package im.app

internal suspend fun AccountSession.refreshGroups() {
    safely(
        msg = "groups refresh",
        block = this::syncServerGroups
    )
}
