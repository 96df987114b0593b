package im.core.presentation

import im.core.model.CalendarLocation

/** 日程编辑页正在编辑的内容。 */
data class CalendarDraft(
    val title: String,
    val allDay: Boolean,
    val startAt: Long,
    val endAt: Long,
    val location: CalendarLocation?,
    val notes: String,
    val reminders: List<Int>,
    val attendeeIds: List<Long>,
    val meeting: Boolean,
    val isPrivate: Boolean = false,
)
