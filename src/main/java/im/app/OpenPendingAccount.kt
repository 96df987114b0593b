/*
 * Decides from the pending target user whether to navigate now, switch accounts or clear the
 * request.
 */
package im.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import im.app.ui.components.Toasts
import im.app.ui.me.switchError
import java.util.concurrent.CancellationException

/**
 * Honours a request to open a conversation under a specific account
 * ([ImApplication.pendingOpenCid]/[ImApplication.pendingOpenUid]).  If that
 * account is the active one, the chat is opened and the request cleared;
 * otherwise the app switches to that account and keeps the request pending.
 * A failed or refused switch drops the request.
 */
suspend fun openPendingAccount(
    app: ImApplication, account: AccountSession, nav: NavHostController,
    pendingOpen: State<Long?>
) {
    val pendingOpenCid = app.pendingOpenCid
    val pendingOpenUid = app.pendingOpenUid
    // The chat id comes from the pendingOpen parameter. When none is pending, the function does
    // nothing.
    val cid = pendingOpen.value ?: return
    val target = pendingOpenUid.value
    // A missing or non-positive user id is treated as the current account, so uid 0 opens the chat
    // here.
    if (target == null || target <= 0L || target == account.userId) {
        pendingOpenCid.value = null
        pendingOpenUid.value = null
        nav.navigate("chat/$cid") { launchSingleTop = true }
    } else {
        app.graph.requestIdentityRefresh()
        try {
            // On true both values stay set, so a later call under the switched session reaches the
            // navigate branch.
            if (!app.graph.switchToUser(target)) { pendingOpenCid.value = null; pendingOpenUid.value = null }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            pendingOpenCid.value = null; pendingOpenUid.value = null
            Toasts.show(switchError(e))
        }
    }
}
