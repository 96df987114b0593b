/*
 * Runs refreshServerApps through safely, labelled with the message "apps refresh".
 */
package im.app

internal suspend fun AccountSession.refreshApps() {
    safely(
        msg = "apps refresh",
        block = this::refreshServerApps
    )
}
