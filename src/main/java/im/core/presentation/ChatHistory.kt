/*
 * Filters chat history by category, keyword or sender and formats its headers. matches parses each
 * body via SummaryFormatter and reads fields through CardUi; the MEDIA category defers to
 * mediaKind, which turns image and file messages into media cells.
 */
package im.core.presentation

import im.core.model.Message
import im.core.model.MessageStatus

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

import kotlinx.serialization.json.JsonObject

object ChatHistory {
    val DAY_TYPES = setOf("text", "image", "file", "audio", "location", "card", "system", "call", "chat_record")
    /**
     * Types accepted when filtering by sender alone, with no category or keyword.
     */
    val SENDER_TYPES = setOf("text", "image", "file", "audio", "location", "card")
    fun monthTitle(ym: YearMonth): String = "${ym.year}年${ym.monthValue}月"
    /**
     * The year is prefixed only when ms and nowMs fall in different calendar years in zone.
     */
    fun dateText(ms: Long, nowMs: Long, zone: ZoneId): String {
        val day = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        return if (day.year == today.year) "${day.monthValue}月${day.dayOfMonth}日" else "${day.year}年${day.monthValue}月${day.dayOfMonth}日"
    }
    fun normalizeQuery(q: String): String {
        val trimmed = q.trim()
        val n = trimmed.codePointCount(0, trimmed.length)
        if (n <= 50) return trimmed
        // Cuts by code points, so a 60-character query keeps its first 50 without splitting a
        // surrogate pair.
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, 50))
    }
    /**
     * An empty query matches anything, so category filters without a keyword apply only their
     * other checks.
     */
    fun contains(text: String, query: String): Boolean = query.isEmpty() || text.contains(query, ignoreCase = true)
    /** 消息是否命中分类与关键词；cat 为 null 时按关键词或发送人筛选。 */
    fun matches(m: Message, cat: HistoryCategory?, query: String, senderId: Long = 0): Boolean {
        // Unsequenced or non-NORMAL messages never match; a senderId of 0 or less means no sender
        // filter.
        if (m.msgSeq <= 0L || m.status != MessageStatus.NORMAL) return false
        if (senderId > 0 && m.senderId != senderId) return false
        val body = SummaryFormatter.parse(m.content)
        return when (cat) {
            null -> when {
                // A keyword takes priority over sender and searches text messages only; with
                // neither, nothing matches.
                query.isNotEmpty() -> m.type == "text" && contains(CardUi.string("text", body), query)
                senderId > 0 -> m.type in SENDER_TYPES
                else -> false
            }
            // Image files and videos count here too, and the keyword is ignored.
            HistoryCategory.MEDIA -> mediaKind(m) != null
            // Only files FileKinds rates OTHER, so media files stay in the Image category.
            HistoryCategory.FILE -> m.type == "file"
                && FileKinds.of(CardUi.string("mime", body), CardUi.string("name", body),
                    body["video"] is JsonObject) == FileKind.OTHER
                && contains(CardUi.string("name", body), query)
            HistoryCategory.LINK -> m.type == "text" && run {
                val text = CardUi.string("text", body)
                (text.contains("http://", ignoreCase = true) || text.contains("https://", ignoreCase = true))
                    && contains(CardUi.string("text", body), query)
            }
            HistoryCategory.LOCATION -> m.type == "location"
                && (contains(CardUi.string("name", body), query) || contains(CardUi.string("address", body), query))
        }
    }
    /** 文中第一个 http(s) 链接：优先取 TextLinks 识别的结果，否则截到下一个空白处。 */
    fun firstUrl(text: String): String? {
        val starts = listOf(text.indexOf("http://", ignoreCase = true), text.indexOf("https://", ignoreCase = true)).filter { it >= 0 }
        val start = starts.minOrNull() ?: return null
        TextLinks.find(text).firstOrNull { it.start == start }?.let { return it.url }
        return text.substring(start, (start until text.length).firstOrNull { text[it].isWhitespace() } ?: text.length)
    }
    fun mediaKind(m: Message): MediaCell? = when (m.type) {
        "image" -> {
            val b = SummaryFormatter.parse(m.content)
            val url = CardUi.string("url", b)
            // The thumbnail falls back to url when thumb_url is empty.
            MediaCell.Image(m, url, CardUi.string("thumb_url", b).ifEmpty { CardUi.string("url", b) })
        }
        "file" -> {
            val b = SummaryFormatter.parse(m.content)
            val mime = CardUi.string("mime", b)
            val name = CardUi.string("name", b)
            val video = b["video"] as? JsonObject
            when (FileKinds.of(mime, name, video != null)) {
                FileKind.IMAGE -> MediaCell.Image(m, CardUi.string("url", b), CardUi.string("url", b))
                // Without a video object, the thumbnail is empty, the duration 0, and the last
                // flag false.
                FileKind.VIDEO -> MediaCell.Video(m, CardUi.string("url", b), name, mime,
                    video?.let { CardUi.string("thumb_url", it) }.orEmpty(),
                    video?.let { CardUi.long("duration_ms", it) } ?: 0L, video != null)
                FileKind.OTHER -> null
            }
        }
        else -> null
    }
}
