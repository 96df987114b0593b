/*
 * Runs refreshServerOrgs through safely, labelled with the message "org refresh".
 */
package im.app

internal suspend fun AccountSession.refreshOrgs() {
    safely(
        msg = "org refresh",
        block = this::refreshServerOrgs
    )
}
