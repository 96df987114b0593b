/*
 * Loads the friend v1 flag from friendApi into friendsV1Enabled, running inside safely.
 */
package im.app

internal suspend fun AccountSession.refreshFriendsFlag() {
    safely(
        msg = "friends flag",
        block = { friendsV1Enabled.value = friendApi.v1Enabled() }
    )
}
