/*
 * Merges a loaded history page after rechecking the stored row, and provides two org-admin helpers
 * that call the department API, update Compose state and show a toast.
 */
package im.core.sync

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.app.ui.orgadmin.Loadable
import im.core.model.Conversation
import im.core.model.OrgDeptPatch
import im.core.presentation.OrgIndex
import im.core.protocol.ServerMessage

/**
 * Verifies a loaded history batch against the current row. Returns true if caller must stop.
 * On continuing, writes the batch and advances the min-seq markers.
 */
private suspend fun SyncEngine.checkStaleHistory(
    cid: Long,
    c: Conversation,
    msgs: List<ServerMessage>,
    page: MessagePage,
): Boolean {
    val now = db.conversations.get(cid)
    // If the row was deleted or its minSeq has moved, the batch is stale and nothing is written.
    if (now == null || now.minSeq != c.minSeq) return true
    // Messages at or below minVisibleSeq stay hidden and are not stored.
    val visible = msgs.filter { it.msgSeq > now.minVisibleSeq }
    storeHistory(now, visible)
    val newRetained = maxOf(now.retainedFromSeq, page.retainedFromSeq)
    val floor = maxOf(now.minVisibleSeq, newRetained)
    // Example: minVisibleSeq 10, retained 20 and oldest message 31 give floor 20 and newMinVisible
    // 30; an empty batch keeps the floor.
    val newMinVisible = maxOf(floor, msgs.minOfOrNull { it.msgSeq }?.minus(1L) ?: floor)
    val candidateMin = minOf(now.minSeq, newMinVisible)
    // A batch of fewer than 50 messages, or one that reaches the floor, ends paging.
    val hasMore = msgs.size >= 50 && candidateMin > floor
    var merged = now.copy(
        minSeq = candidateMin,
        retainedFromSeq = newRetained,
        hasMoreBefore = hasMore,
    )
    merged = refreshLast(merged)
    db.conversations.upsert(merged)
    return false
}

private suspend fun createDeptStale(
    session: AccountSession,
    name: String,
    cid: Long,
    index: OrgIndex,
    expanded: Set<Long>,
    state: MutableState<LongArray>,
) {
    val api = session.orgAdmin.api
    api.createDept(cid, name)
    // Only for a nonzero cid: its path ids are added to the expanded set.
    if (cid != 0L) state.value = (expanded + index.pathIds(cid)).toLongArray()
    Toasts.show("已新建部门")
}

private suspend fun updateDeptStale(
    session: AccountSession,
    cid: Long,
    patch: OrgDeptPatch,
    message: String,
    state: MutableState<Loadable<*>>,
) {
    val api = session.orgAdmin.api
    // The state changes only after the API call returns, so a thrown error leaves it as it was.
    state.value = Loadable.Ready(api.updateDept(cid, patch))
    Toasts.show(message)
}
