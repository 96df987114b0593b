/*
 * Reacts to each connection state of a session. A connect launches parallel syncs in the given
 * scope and schedules one delayed refresh round. A stop maps the reason ordinal either to an
 * identity loss or to a user message, then launches handling in the session's app scope. The
 * shared Ref holds the pending delayed round's Job, so a newer connect or any non-connected state
 * can cancel it.
 */
package im.app

import im.core.network.ConnectionState
import im.core.presentation.IdentityLoss

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class AccountSessionStartCollector(
    private val session: AccountSession,
    private val later: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
) : FlowCollector<ConnectionState> {

    override suspend fun emit(value: ConnectionState) {
        when (value) {
            is ConnectionState.Connected -> {
                // Each sync runs as its own coroutine, so emit returns without waiting for any of
                // them.
                scope.launch { syncProfile(session) }
                scope.launch { syncSettings(session) }
                session.meetingBoard.requestRefresh()
                // Meeting sync runs on the main dispatcher, while the other syncs use the scope's
                // own context.
                scope.launch(Dispatchers.Main) { syncMeetings(session) }
                scope.launch { syncCalendar(session) }

                scope.launch { syncStickers(session) }
                session.pcLogin.refresh()
                session.pcLogin.pendings.trySend(Unit)
                // The personal identity sync starts only if the flag is true at the moment of this
                // connect.
                if (session.personalIdentity.value)
                    scope.launch { syncPersonalIdentity(session) }
                // Only the round started by the latest connect may run.
                later.element?.cancel()
                later.element = scope.launch {
                    // Delayed refresh round; skipped when the connection is gone by then.
                    delay(3000)
                    session.connection.active ?: return@launch
                    // These are children of the delayed job, so cancelling later.element also
                    // cancels refreshes that are still running.
                    launch { refreshPending(session) }
                    launch { refreshStatus(session) }
                    // Announcements and groups refresh go through session.safely with a label,
                    // while the requestSync calls and trySend calls run inline in the delayed job.
                    launch { session.safely("announcements refresh") { session.announcements.refresh() } }
                    session.calendar.requestSync()
                    session.favorites.requestSync()
                    session.stickers.requestSync()
                    session.pageBlocks.trigger()
                    launch { session.safely("groups refresh") { session.groupsRefresh() } }
                }
            }
            is ConnectionState.Stopped -> {
                val reason = value.reason
                // Ordinal 1 is a kick; its kind is taken from the connection's last kick.
                val loss = when (reason.ordinal) {
                    // Only the kick reasons account_disabled and tenant_disabled become identity
                    // losses. Any other kick reason, or no recorded kick, yields null and falls
                    // through to the message branch.
                    1 -> when (session.connection.lastKick?.reason) {
                        "account_disabled" -> IdentityLoss.LEFT
                        "tenant_disabled" -> IdentityLoss.TENANT_DISABLED
                        else -> null
                    }
                    3 -> IdentityLoss.LEFT
                    6 -> IdentityLoss.TENANT_DISABLED
                    else -> null
                }
                if (loss != null) {
                    // This is launched in the graph's app scope rather than the watch scope passed
                    // to this collector.
                    session.graph.appScope.launch { stoppedByLoss(session, loss) }
                } else {
                    val message = when (reason.ordinal) {
                        // Ordinals 0 and 5 yield neither a loss nor a message, so nothing is
                        // launched for them.
                        0, 5 -> null
                        1 -> when (session.connection.lastKick?.reason) {
                            "device_removed" -> "本机已在其他设备上被下线，请重新登录"
                            "password_changed" -> "密码已修改，请重新登录"
                            "tenant_disabled" -> "所在企业已停用，请联系企业管理员"
                            "admin" -> "你已被管理员强制下线"
                            "account_banned" -> "你的账号已被封禁"
                            "account_disabled" -> "账号已被禁用，请联系管理员"
                            else -> "你的账号已在另一台手机上登录"
                        }
                        2 -> "登录已失效，请重新登录"
                        3 -> "账号已被禁用，请联系管理员"
                        4 -> "当前版本过低，请升级后再登录"
                        6 -> "所在企业已停用，请联系企业管理员"
                        7 -> "你的账号已被封禁"
                        else -> throw NoWhenBranchMatchedException()
                    }
                    if (message != null) {
                        session.graph.appScope.launch { stoppedWithMessage(session, message) }
                    }
                }
            }
            else -> Unit
        }
        // Any state other than Connected, including Stopped, cancels a pending delayed round. A
        // Connected emission has already replaced it above.
        if (value !is ConnectionState.Connected) later.element?.cancel()
    }
}
