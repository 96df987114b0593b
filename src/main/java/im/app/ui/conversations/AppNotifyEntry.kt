/*
 * Bundles an entry's activity time, text and badge with the chat ids to mark read or unmark.
 */
package im.app.ui.conversations

import im.core.presentation.Badge

data class AppNotifyEntry(
    val lastActivity: Long,
    val time: String,
    val summary: String,
    val badge: Badge,
    val toMarkRead: ArrayList<ChatId>,
    val toUnmark: ArrayList<ChatId>,
)

/** A conversation and the sequence it is read up to. */
data class ChatId(val cid: Long, val seq: Long)
