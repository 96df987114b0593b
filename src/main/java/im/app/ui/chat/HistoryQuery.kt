/*
 * Immutable value pairing an optional HistoryCategory with query text and a sender id.
 */
package im.app.ui.chat

import im.core.presentation.HistoryCategory

data class HistoryQuery(
    val category: HistoryCategory?,
    val query: String,
    val senderId: Long,
)
