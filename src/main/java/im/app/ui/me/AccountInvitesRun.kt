/*
 * Runs an invite request on the given scope while busy holds the invite's kind-to-id pair. On
 * success it calls done; on failure it updates the list and shows a toast.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import im.app.AppGraph.SwitchBlockedException
import im.app.ui.components.Toasts
import im.core.model.AccountInvite
import im.core.model.ApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 拒绝 / 接受的联网执行。非加入类邀请返 2024 → 该行换成副本并交给 [certFor]；
 * 2016 → 从列表摘掉并刷新身份；其余失败按错误码提示。结束后清空 [busy]。
 */
internal fun accountInvitesScreenRun(
    scope: CoroutineScope,
    busy: MutableState<Any?>,
    graph: AppGraph,
    invites: MutableState<Any?>,
    certFor: MutableState<Any?>,
    invite: AccountInvite,
    block: suspend () -> Unit,
    done: () -> Unit,
) {
    // busy is set synchronously before launch, so the UI sees the pending pair before the request
    // starts.
    busy.value = invite.kind to invite.id
    scope.launch {
        try {
            block()
            done()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, and the finally block still clears busy.
            throw e
        } catch (e: Exception) {
            // Non-API exceptions give a null code, which selects the network or generic message
            // below.
            val code = (e as? ApiException)?.code
            if (code == 2024 && invite.kind != "join") {
                // 用副本替换列表中的这一行，并把它设为证明目标
                val next = invite.copy()
                // Rows are matched on both kind and id. A null list stays null.
                invites.value = (invites.value as List<AccountInvite>?)?.map { i ->
                    if (i.kind == invite.kind && i.id == invite.id) next else i
                }
                certFor.value = next
            } else {
                if (code == 2016) {
                    // 邀请已失效：从列表摘掉并刷新身份
                    invites.value = (invites.value as List<AccountInvite>?)?.filterNot {
                        it.kind == invite.kind && it.id == invite.id
                    }
                    graph.requestIdentityRefresh()
                }
                Toasts.show(
                    when {
                        e is SwitchBlockedException -> e.message ?: ""
                        code == null -> if (e is IOException) "网络不可用，请稍后再试" else "没有成功，请稍后再试"
                        code == 1004 -> "操作太频繁，请稍后再试"
                        code == 2016 -> "邀请已失效"
                        else -> "没有成功，请稍后再试（$code）"
                    },
                )
            }
        } finally {
            // Clearing busy here re-enables every accept button whatever the outcome.
            busy.value = null
        }
    }
}
