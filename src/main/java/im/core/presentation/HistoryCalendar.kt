/*
 * Sets the history viewer's date conventions: a fixed UTC+8 day boundary, a Sunday-first week
 * header, zero-padded yyyy-MM month parameters and lenient ISO date parsing.
 */
package im.core.presentation

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Locale

/**
 * 历史消息浏览器（查看历史消息页）的日期口径。
 *
 * 日历按固定的 `+08:00` 划天，不用 `systemDefault()`。
 */
object HistoryCalendar {

    /**
     * Because the offset is fixed, day boundaries do not move with the device's zone.
     */
    val ZONE: ZoneOffset = ZoneOffset.ofHours(8)

    /** 一周从周日开始——日历的表头。 */
    val WEEK_HEADER: List<String> = listOf("日", "一", "二", "三", "四", "五", "六")

    /** 月份参数，形如 `yyyy-MM`。 */
    fun monthParam(month: YearMonth): String =
        String.format(Locale.ROOT, "%04d-%02d", month.year, month.monthValue)

    /** 解析 ISO 日期（两端空白裁掉），解析不了返回 null。 */
    fun parseDay(s: String): LocalDate? =
        runCatching { LocalDate.parse(s.trim()) }.getOrNull()
}
