/*
 * One callback class whose behaviour is picked by the constructor id. It can configure a Json
 * builder, read sort keys from announcements, events, conversations, friends and messages, expand
 * event reminders or format labels. Every branch casts p1 without a check, so the caller must pass
 * the type that the id expects, or the cast throws ClassCastException.
 */
package im.core.jsapi

import im.core.model.Announcement
import im.core.model.CalendarEvent
import im.core.model.Conversation
import im.core.model.Message
import im.core.presentation.Calendars.ReminderSlot
import im.core.presentation.FriendIndex
import im.core.presentation.MdSpan
import im.core.presentation.MdStyle
import kotlinx.serialization.json.JsonBuilder

/** 按 id 分派的一组回调：Json 配置、排序键、提醒展开与文案格式化。 */
internal class JsProtocolLambda(private val id: Int) : Function1<Any?, Any?> {
 override operator fun invoke(p1: Any?): Any? = when (id) {
    0 -> {
        val builder = p1 as JsonBuilder
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
        Unit
    }
    1, 3 -> (p1 as Announcement).publishedAt
    2, 4 -> (p1 as Announcement).announcementId
    5, 23 -> {
        val builder = p1 as JsonBuilder
        builder.ignoreUnknownKeys = true
        Unit
    }
    6 -> (p1 as Throwable).cause
    7 -> {
        val m = p1 as MatchResult
        // The captured cite number must parse as an Int, or toInt throws. The end is exclusive, so
        // a match over 4..9 gives a span from 4 to 10.
        MdSpan(m.range.first, m.range.last + 1, MdStyle.LINK, "assistant-cite:" + m.groupValues[1].toInt())
    }
    8, 12 -> (p1 as CalendarEvent).startAt
    9 -> (p1 as CalendarEvent).endAt
    10, 13 -> (p1 as CalendarEvent).eventId
    11 -> !(p1 as CalendarEvent).allDay
    14 -> {
        // With reminders [15, 15, 60] and a start of T, distinct keeps 15 and 60. This gives slots
        // at T - 900000 and T - 3600000 milliseconds.
        val event = p1 as CalendarEvent
        // 每个去重后的提醒分钟数展开为一个提醒时刻
        event.reminders.distinct().map { minutes ->
            ReminderSlot(event.eventId, minutes, event.startAt - minutes * 60_000L)
        }
    }
    15 -> (p1 as ReminderSlot).at
    16 -> (p1 as ReminderSlot).eventId
    17 -> (p1 as ReminderSlot).minutes
    18 -> when (val minutes = p1 as Int) {
        -540 -> "当天 9:00"
        0 -> "开始时"
        60 -> "开始前 1 小时"
        900 -> "前一天 9:00"
        1440 -> "开始前 1 天"
        else -> if (minutes > 0) "开始前 $minutes 分钟" else "开始后 ${-minutes} 分钟"
    }
    19 -> (p1 as Conversation).isTop
    20 -> (p1 as Conversation).lastActivity
    21 -> (p1 as Conversation).cid
    22 -> "「${p1 as String}」"
    24, 26 -> FriendIndex.sortKey(p1 as FriendIndex.Entry)
    25, 27 -> (p1 as FriendIndex.Entry).friend.userId
    28 -> (p1 as Message).msgSeq
    else -> (p1 as Long) > 0L
}
}
