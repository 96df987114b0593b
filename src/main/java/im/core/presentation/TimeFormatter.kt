/*
 * Formats epoch-millisecond times for chat separators, list rows and deadlines. Every method
 * converts both the time and now to calendar days in the same zone and picks the wording by
 * comparing those days.
 */
package im.core.presentation

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** 聊天与列表里的时间文案，按 [zone] 换算。 */
class TimeFormatter(private val zone: ZoneId) {
    /**
     * Uses a 24-hour, zero-padded format, so 9:05 in the morning shows as 09:05.
     */
    private val hm = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Indexed by dayOfWeek.value - 1, because java.time numbers Monday as 1 and Sunday as 7.
     */
    private val weekdays = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")

    fun toLocalDate(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    private fun at(ms: Long): ZonedDateTime = Instant.ofEpochMilli(ms).atZone(zone)

    /** 聊天里的时间分隔：今天「HH:mm」，昨天「昨天 HH:mm」，一周内「星期X HH:mm」，同年「M月d日 HH:mm」，否则带年份。 */
    fun separator(ms: Long, now: Long): String {
        val t = at(ms)
        val day = t.toLocalDate()
        val today = toLocalDate(now)
        val time = hm.format(t)
        return when {
            // The branches compare calendar days, not 24-hour spans, so 23:59 yesterday still
            // counts as yesterday at 00:01 today.
            day == today -> time
            day == today.minusDays(1) -> "昨天 $time"
            // This covers 2 to 6 days ago. If today is Friday, last Saturday is 6 days back and
            // shows 星期六, while 7 days back falls through to the date branches.
            day.isAfter(today.minusDays(7)) && day.isBefore(today) -> weekdays[day.dayOfWeek.value - 1] + " " + time
            // A time later than today also reaches this branch or the next one, because the
            // weekday branch requires a day before today.
            day.year == today.year -> "${day.monthValue}月${day.dayOfMonth}日 $time"
            else -> "${day.year}年${day.monthValue}月${day.dayOfMonth}日 $time"
        }
    }

    /** 列表行尾的时间：今天「HH:mm」，昨天「昨天」，一周内「星期X」，同年「M/d」，否则「yyyy/M/d」。 */
    fun listTime(ms: Long, now: Long): String {
        // A time of zero or less gives an empty string and is never formatted.
        if (ms <= 0L) return ""
        val t = at(ms)
        val day = t.toLocalDate()
        val today = toLocalDate(now)
        return when {
            day == today -> hm.format(t)
            day == today.minusDays(1) -> "昨天"
            day.isAfter(today.minusDays(7)) && day.isBefore(today) -> weekdays[day.dayOfWeek.value - 1]
            // Month and day have no leading zero, so 5 March shows as 3/5.
            day.year == today.year -> "${day.monthValue}/${day.dayOfMonth}"
            else -> "${day.year}/${day.monthValue}/${day.dayOfMonth}"
        }
    }

    /** 截止时刻：今天「今天 HH:mm」，明天「明天 HH:mm」，同年「M月d日 HH:mm」，否则带年份。 */
    fun until(ms: Long, now: Long): String {
        val t = at(ms)
        val day = t.toLocalDate()
        val today = toLocalDate(now)
        val time = hm.format(t)
        return when {
            day == today -> "今天 $time"
            // There is no yesterday or weekday wording here, so a past deadline on an earlier day
            // shows its date.
            day == today.plusDays(1) -> "明天 $time"
            day.year == today.year -> "${day.monthValue}月${day.dayOfMonth}日 $time"
            else -> "${day.year}年${day.monthValue}月${day.dayOfMonth}日 $time"
        }
    }
}
