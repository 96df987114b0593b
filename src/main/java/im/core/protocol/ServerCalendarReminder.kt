package im.core.protocol

import kotlinx.serialization.Serializable

/** 日程的一个提醒：开始前多少分钟。 */
@Serializable
data class ServerCalendarReminder(val minutes: Int = 0)
