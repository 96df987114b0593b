/*
 * Small immutable value holders for calendar screens: attendee groups, reminder choices, scheduled
 * reminders and two-line row times. Each is compared and copied by its fields.
 */
package im.core.presentation

object Calendars {
    /** 与会人分组：分区标题与成员 ID。 */
    data class AttendeeGroup(val title: String, val userIds: ArrayList<Long>)

    /** 提醒选项：分钟数与显示标签。 */
    data class ReminderOption(val minutes: Int, val label: String)

    /** 一条已排定的提醒：事件 ID、分钟数与时刻。 */
    data class ReminderSlot(val eventId: Long, val minutes: Int, val at: Long)

    /** 行内两行时间文案，[bottom] 可为空。 */
    data class RowTimes(val top: String, val bottom: String?)
}
