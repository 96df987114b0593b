/*
 * Runs refreshServerBlocked through safely, labelled with the message "block list".
 */
package im.app

internal suspend fun AccountSession.refreshBlockList() {
    safely(
        msg = "block list",
        block = this::refreshServerBlocked
    )
}
