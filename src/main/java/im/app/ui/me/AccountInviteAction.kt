/*
 * Suspend wrappers that pass an invite's id and kind to the graph's reject and accept calls;
 * accept also passes null and false.
 */
package im.app.ui.me

import im.app.AppGraph
import im.core.model.AccountInvite

// 账号邀请的拒绝 / 接受请求
internal suspend fun rejectAccountInvite(graph: AppGraph, invite: AccountInvite) =
    graph.rejectAccountInvite(invite.id, invite.kind)

internal suspend fun acceptAccountInvite(graph: AppGraph, invite: AccountInvite) =
    graph.acceptAccountInvite(invite.kind, invite.id, null, false)
