/*
 * Converts epoch milliseconds to and from local dates and times in the device's zone, and builds
 * the calendar's Chinese labels. dateOf, timeOf, dayStart and at do the conversions. dateLabel
 * picks relative or absolute wording against a now timestamp. fieldText, timeRange and rangeText
 * join that wording with HH:mm times.
 */
package im.core.presentation

import im.core.model.CalendarEvent
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 日程与提醒的日期、时刻换算和文案，按本机时区。 */
object CalendarTime {
    /** 周一开头的一周表头。 */
    val WEEK_HEADER = listOf("一", "二", "三", "四", "五", "六", "日")

    private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val WEEKDAYS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * The zone is read on each call, so a change to the device zone affects the next conversion.
     */
    private fun zone(): ZoneId = ZoneId.systemDefault()

    fun dateOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone()).toLocalDate()

    fun timeOf(ms: Long): LocalTime = Instant.ofEpochMilli(ms).atZone(zone()).toLocalTime()

    fun dayStart(date: LocalDate): Long = date.atStartOfDay(zone()).toInstant().toEpochMilli()

    fun at(date: LocalDate, time: LocalTime): Long = date.atTime(time).atZone(zone()).toInstant().toEpochMilli()

    /** 所在周的周一。 */
    fun weekStart(date: LocalDate): LocalDate = date.minusDays((date.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())

    fun hm(ms: Long): String = HM.format(Instant.ofEpochMilli(ms).atZone(zone()))

    /** 「今天」「明天」「昨天」，同年「M月d日 周X」，跨年带年份。 */
    fun dateLabel(date: LocalDate, now: Long): String {
        val today = dateOf(now)
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes
        // WEEKDAYS.
        val week = WEEKDAYS[date.dayOfWeek.value - 1]
        return when {
            date == today -> "今天 $week"
            date == today.plusDays(1) -> "明天 $week"
            date == today.minusDays(1) -> "昨天 $week"
            date.year == today.year -> "${date.monthValue}月${date.dayOfMonth}日 $week"
            else -> "${date.year}年${date.monthValue}月${date.dayOfMonth}日 $week"
        }
    }

    /** 编辑页的开始/结束一栏：日期，非全天再跟时刻。 */
    fun fieldText(ms: Long, now: Long, allDay: Boolean): String =
        if (allDay) dateLabel(dateOf(ms), now) else dateLabel(dateOf(ms), now) + " " + hm(ms)

    /** 同一天内的时段「HH:mm - HH:mm」；跨天返回 null。 */
    fun timeRange(startAt: Long, endAt: Long): String? =
        if (dateOf(startAt) == dateOf(endAt)) "${hm(startAt)} - ${hm(endAt)}" else null

    /** 日程的起止文案；全天日程只写日期，结束日按不含来算。 */
    fun rangeText(event: CalendarEvent, now: Long): String {
        if (event.allDay) {
            val first = dateOf(event.startAt)
            // The end is exclusive. For an event from Monday 00:00 to Wednesday 00:00, endAt - 1
            // falls on Tuesday. maxOf keeps last from going before first when endAt is not after
            // startAt.
            val last = maxOf(first, dateOf(event.endAt - 1))
            return if (first == last) dateLabel(first, now) + " 全天"
            else dateLabel(first, now) + " - " + dateLabel(last, now)
        }
        // timeRange is only used as a same-day test: if non-null, only the end time is printed,
        // otherwise the full end date and time.
        return fieldText(event.startAt, now, false) + " - " +
            (timeRange(event.startAt, event.endAt)?.let { hm(event.endAt) } ?: fieldText(event.endAt, now, false))
    }
}
