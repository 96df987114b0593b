/*
 * Click handler for one account invite row. classId 0 rejects the invite and any other value
 * accepts it, both through accountInvitesScreenRun, which marks busy, runs the request on scope
 * and calls the done callback only on success. The three MutableState holders are shared with the
 * row, so the button state, the proof card target and the list stay in step.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import im.app.ui.login.LoginScreenLambda1
import im.core.model.AccountInvite
import kotlinx.coroutines.CoroutineScope

/**
 * 账号邀请的拒绝（[classId] 0）与接受（其余）点击处理。
 */
internal class IdentityScreenLambda7(
    private val classId: Int,
    private val invite: AccountInvite,
    private val graph: AppGraph,
    private val busy: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val certFor: MutableState<Any?>,
    private val invites: MutableState<Any?>,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> {
                val block: suspend () -> Unit = {
                    rejectAccountInvite(graph, invite)
                }
                val kt = LoginScreenLambda1(
                    busy, invite
                )
                // 拒绝这一路的状态按另一种顺序存放：certFor 位是忙碌态，busy 位是邀请列表，invites 位是证明目标
                accountInvitesScreenRun(
                    scope = scope,
                    busy = certFor,
                    graph = graph,
                    invites = busy,
                    certFor = invites,
                    invite = invite,
                    block = block,
                    done = { kt.invoke() }
                )
            }

            else -> {
                // 非加入类邀请需要证明时，空闲才打开证明卡；其余直接接受
                if (invite.kind != "join" && invite.certRequired) {
                    // The proof card opens only while busy is null, so it cannot appear during
                    // another running request. If busy is set, the click does nothing.
                    if (busy.value == null) certFor.value = invite
                } else {
                    val invite1 = invite
                    val block: suspend () -> Unit = {
                        acceptAccountInvite(graph, invite1)
                    }
                    // This callback runs only after acceptAccountInvite returns without throwing.
                    val kt: () -> Unit = {}
                    accountInvitesScreenRun(
                        scope = scope,
                        busy = busy,
                        graph = graph,
                        invites = invites,
                        certFor = certFor,
                        invite = invite1,
                        block = block,
                        done = kt
                    )
                }
            }
        }
    }
}
