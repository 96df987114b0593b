/*
 * Scans the messages once and keeps, in a hash map, the smallest qualifying msgSeq seen for each
 * calendar day, giving an index from a date to its first message.
 */
package im.app.ui.chat

import im.core.model.Message
import im.core.model.MessageStatus
import im.core.presentation.ChatHistory
import im.core.presentation.HistoryCalendar
import java.time.Instant
import java.time.LocalDate

/**
 * Lowest msgSeq per calendar day (in [HistoryCalendar.ZONE]) over normal messages of
 * [ChatHistory.DAY_TYPES] with a positive timestamp and a msgSeq above [minVisibleSeq].
 */
fun firstSeqByDay(messages: List<Message>, minVisibleSeq: Long): Map<LocalDate, Long> {
    val zone = HistoryCalendar.ZONE
    val out = HashMap<LocalDate, Long>()
    for (m in messages) {
        if (m.type !in ChatHistory.DAY_TYPES) continue
        if (m.msgSeq <= 0L || m.status != MessageStatus.NORMAL) continue
        if (m.ts <= 0L || m.msgSeq <= minVisibleSeq) continue
        // Days are cut in HistoryCalendar.ZONE, so a message near midnight can fall on a different
        // date than it would in UTC.
        val day = Instant.ofEpochMilli(m.ts).atZone(zone).toLocalDate()
        val cur = out[day]
        // Keeps the minimum whatever the list order: seqs 9 then 4 on one day leave 4.
        if (cur == null || m.msgSeq < cur) out[day] = m.msgSeq
    }
    return out
}
