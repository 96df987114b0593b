package im.core.model

/**
 * 创建日程输入实体类
 */
data class CalendarInput(
    val title: String,
    val startAt: Long,
    val endAt: Long,
    val allDay: Boolean,
    val location: CalendarLocation?,
    val notes: String = "",
    val reminders: List<Int> = emptyList(),
    val attendeeIds: ArrayList<Long>,
    val meeting: Boolean = false,
)
