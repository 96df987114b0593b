/*
 * Finishes adding a logged-in account. It first decides whether the device may hold one more
 * account, then clears notices and shows the deactivation toast. Finally it either installs the
 * account as the only session or hands over to keepAddedWithoutSwitching or replaceAccount.
 */
package im.app

import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.data.network.LoginResult
import im.data.network.StoredAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

/**
 * Completes «add account» login: respects the 3-account limit and the deactivate-cancel notice;
 * switching to the added account is delegated to [replaceAccount], unless a call or meeting is
 * active, in which case the added account is kept without switching.
 *
 * Runs under [switchMutex].
 */
internal suspend fun AppGraph.finishAddAccountLocked(account: StoredAccount, result: LoginResult) {
    switchMutex.withLock {
        // With no cached session oldAccountId is 0, which can never equal a counted account
        // because those need a positive id.
        val old = (auth.value as? AppGraph.AuthState.LoggedIn)?.account
        val oldAccountId = sessions.cached?.accountId ?: 0L
        if (old != null) {
            val stored = others.current()
            // An account that is already current or already stored is not new, so the limit below
            // never refuses it.
            val selectedNow = account.accountId > 0 &&
                (account.accountId == oldAccountId || stored.get(account.accountId) != null)
            // Example: with 2 stored accounts, 2 + 1 = 3 reaches the limit and a new account is
            // refused; with 1 stored it passes.
            if (!selectedNow && stored.items.size + 1 >= 3) {
                ImLog.i("AppGraph", "added account ${account.accountId} refused: device is full")
                // Revocation runs on appScope, so this return does not wait for the network.
                appScope.launch { revokeQuietly(account, "refused added account") }
                addingAccount.value = false
                Toasts.show("\u6700\u591a\u6dfb\u52a0 3 \u4e2a\u8d26\u53f7\uff0c\u53ea\u80fd\u91cd\u65b0\u767b\u5f55\u5217\u8868\u91cc\u7684\u8d26\u53f7")
                return
            }
        }
        addingAccount.value = false
        // Any pending logout notice is cleared once an account has logged in.
        logoutNotice.value = null
        if (result.deactivateCancelled) {
            Toasts.show("\u4f60\u7684\u8d26\u53f7\u5728\u6ce8\u9500\u51b7\u9759\u671f\u5185\uff0c\u8fd9\u6b21\u767b\u5f55\u5df2\u64a4\u9500\u6ce8\u9500")
        }
        if (old == null) {
            // Cache, durable copy and state flow are updated together under the sessions lock, so
            // readers never see them disagree.
            sessions.updateDurably { account }
            if (account.accountId > 0) {
                others.update { it.without(account.accountId) }
            }
            withContext(Dispatchers.Main) {
                openSelected(null)
            }
            return
        }
        val isCurrent = account.accountId > 0 && account.accountId == oldAccountId
        // isCurrent tells the callee whether the added account is the one already in use.
        if (old.calls.active || old.meetings.active) {
            keepAddedWithoutSwitching(account, isCurrent)
        } else {
            // keepCurrent is false when the same account logged in again, since it is
            // already selected.
            replaceAccount(
                old,
                account,
                keepCurrent = !isCurrent,
            )
        }
    }
}
