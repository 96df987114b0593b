/*
 * Opens a pending user's profile, consuming the request even when the user is a bot and nothing
 * opens.
 */
package im.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

fun openPendingUser(
    app: ImApplication,
    account: AccountSession,
    nav: NavHostController,
    pendingUser: State<Long?>,
) {
    val uid = pendingUser.value ?: return
    app.pendingOpenUser.value = null
    if (account.users.value[uid]?.isBot == true) return
    nav.navigate("profile/$uid")
}
