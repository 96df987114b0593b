/*
 * Small helpers that bundle values into pairs and pick, from a group map and the conversation
 * rows, the groups the user still belongs to.
 */
package im.app.ui.chat

import im.core.model.Conversation
import im.core.model.GroupInfo

internal fun <T> windowWithRows(window: ChatViewModel.Window, rows: List<T>): Pair<ChatViewModel.Window, List<T>> =
    Pair(window, rows)

internal fun <T, K, V> rowsWithMap(rows: List<T>, map: Map<K, V>): Pair<List<T>, Map<K, V>> =
    Pair(rows, map)

// Groups whose conversation is still joined and not deleted, and which are not dissolved.
internal fun memberGroups(map: Map<Long, GroupInfo>, rows: List<Conversation>): List<GroupInfo> {
    // Built as a set so that each group check below is a quick membership lookup.
    val gcids = rows.filter { c -> c.isMember && !c.isDeleted }.map { it.cid }.toSet()
    return map.values.filter { c -> c.cid in gcids && !c.isDissolved }
}

/**
 * Unlike memberGroups, this keeps groups whose conversation is deleted and sorts by ascending cid;
 * groups with no conversation row are dropped.
 */
internal fun sortedMemberGroups(map: Map<Long, GroupInfo>, rows: List<Conversation>): List<GroupInfo> {
    val gcids = rows.filter { it.isMember }.map { it.cid }.toSet()
    return map.values.filter { it.cid in gcids && !it.isDissolved }.sortedBy { it.cid }
}
