/*
 * Supplies the preset work statuses and the rules for showing a status: whether it is still in
 * effect at a given time, whether custom text passes validation, and how its expiry reads as a
 * subtitle. Expiry times are epoch milliseconds, and zero or less means the status never expires.
 * Dates and clock times are derived through CalendarTime.
 */
package im.core.presentation

import im.core.model.WorkStatus
import java.time.LocalDate
import java.time.LocalTime

object WorkStatuses {

    /** 预置状态 kind 与默认文案。 */
    data class Preset(val kind: String, val text: String)

    /** 状态什么时候自动清除。 */
    enum class ClearOption(val label: String) { TODAY_END("今天内"), WEEK_END("本周内"), NEVER("不自动清除"), CUSTOM("自定义") }

    val PRESETS = listOf(
        Preset("meeting", "会议中"),
        Preset("field", "外勤"),
        Preset("trip", "出差"),
        Preset("leave", "休假"),
        Preset("busy", "忙碌"),
    )

    /** 预置 kind 集合。 */
    val presetKinds: Set<String> = PRESETS.map { it.kind }.toSet()

    /** 有效状态 = text 非空且未到 expireAt（expireAt ≤ 0 = 不过期）；无则 null。 */
    fun active(status: WorkStatus?, nowMs: Long): WorkStatus? {
        // Empty text counts as no status, even when no expiry is set.
        if (status == null || status.text.isEmpty()) return null
        // The expiry is exclusive, so when nowMs equals expireAt the status is already gone.
        if (status.expireAt > 0 && nowMs >= status.expireAt) return null
        return status
    }

    /**
     * 自定义状态文案校验。返回 null = 通过；返回 String = 拦截理由。
     *   - 长度：trim 后非空、≤16 码点；
     *   - 挡掉 ISO 控制符、行/段分隔符（U+2028/U+2029）和格式符；
     *     格式符里 ZWJ（U+200D）与标签字符（U+E0020–U+E007F）放行。
     */
    fun customTextError(text: String): String? {
        val t = text.trim()
        if (t.isEmpty()) return "请输入状态"
        // Counts code points rather than chars, so an emoji stored as a surrogate pair counts as
        // one of the 16. The limit applies to the trimmed text.
        if (t.codePointCount(0, t.length) > 16) return "状态最多 16 个字"
        var i = 0
        while (i < t.length) {
            val cp = t.codePointAt(i)
            val blocked =
                Character.isISOControl(cp) || cp == 0x2028 || cp == 0x2029 ||
                    (cp != 0x200D && cp !in 0xE0020 until 0xE0080 &&
                        Character.getType(cp) == Character.FORMAT.toInt())
            if (blocked) return "状态里有不能显示的字符"
            // Steps one or two chars, so each surrogate pair is checked as a single code point.
            i += Character.charCount(cp)
        }
        return null
    }

    /** 展示文案：`文本 · 截止说明`；不过期时只有文本。 */
    fun displayText(status: WorkStatus, nowMs: Long): String {
        val subtitle =
            if (status.expireAt <= 0) ""
            else {
                val today = CalendarTime.dateOf(nowMs)
                val exp = CalendarTime.dateOf(status.expireAt)
                // Example: an expiry at 00:00 on the 6th reads as lasting through the 5th, and as
                // "至今天" when the 5th is today.
                if (CalendarTime.timeOf(status.expireAt) == LocalTime.MIDNIGHT) {
                    // 零点截止：按前一天作为结束日展示
                    val endDay = exp.minusDays(1)
                    when {
                        endDay == today -> "至今天"
                        else -> "至 ${monthDay(endDay, today)}"
                    }
                } else when {
                    exp == today -> "至 ${CalendarTime.hm(status.expireAt)}"
                    else -> "至 ${monthDay(exp, today)} ${CalendarTime.hm(status.expireAt)}"
                }
            }
        return if (subtitle.isEmpty()) status.text else "${status.text} · $subtitle"
    }

    fun monthDay(d: LocalDate, today: LocalDate): String {
        // The year is shown only when d falls in a different year from today.
        val y = if (d.year != today.year) "${d.year}年" else ""
        return "$y${d.monthValue}月${d.dayOfMonth}日"
    }
}
