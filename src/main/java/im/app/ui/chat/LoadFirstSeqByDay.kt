/*
 * Reads a conversation's messages of ChatHistory.DAY_TYPES from the database, then builds the
 * per-day index on Dispatchers.Default and publishes it to Compose state.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.presentation.ChatHistory
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads first msgSeq per day from the local database via [firstSeqByDay] into [out]. */
suspend fun loadFirstSeqByDay(session: AccountSession, cid: Long, out: MutableState<Map<LocalDate, Long>>) {
    val list = session.db.messages.ofTypes(cid, ChatHistory.DAY_TYPES)
    // A missing conversation yields 0, which filters nothing beyond firstSeqByDay's own msgSeq > 0
    // check.
    val minVisible = session.db.conversations.get(cid)?.minVisibleSeq ?: 0L
    out.value = withContext(Dispatchers.Default) { firstSeqByDay(list, minVisible) }
}
