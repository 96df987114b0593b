/*
 * Guards admin actions with one Compose-observable busy flag: run starts the block in the
 * account's scope on the main dispatcher, and the flag is cleared when the block ends.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.OrgManageTexts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs one admin action at a time on the main thread, showing a failure as a toast. */
class AdminRunner(val account: AccountSession) {
    var busy by mutableStateOf(false)

    fun run(block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (busy) return
        busy = true
        account.scope.launch(Dispatchers.Main.immediate) {
            try {
                block()
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the scope does not show an error toast, while
                // finally still clears busy.
                throw cancelled
            } catch (failure: Exception) {
                Toasts.show(OrgManageTexts.error(failure))
            } finally {
                busy = false
            }
        }
    }

    /** Runs [block] for [account], then [onSuccess] once it went through. */
    fun run(account: AccountSession, onSuccess: () -> Unit, block: suspend () -> Unit) = run {
        block()
        onSuccess()
    }

    /** Creates department [name] under [parentId] (0 for the top level) and pulls the org again. */
    fun createDept(session: AccountSession, name: String, parentId: Long) = run {
        session.orgAdmin.api.createDept(parentId, name)
        runCatching { session.org.refresh() }
        Toasts.show("已新建部门")
    }
}
