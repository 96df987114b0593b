/*
 * Cleans feedback text by truncating it by code point, normalizing line breaks and stripping
 * invisible characters. It also formats a device line and a UTC+8 timestamp that shows the year
 * only when it differs from now.
 */
package im.core.presentation

import java.time.Instant
import java.time.ZoneOffset

/** 意见反馈的文本处理 */
object Feedbacks {

    val ZONE: ZoneOffset = ZoneOffset.ofHours(8)

    /** 按码点截到 max 个，不会把代理对劈开 */
    fun cut(max: Int, text: String): String {
        if (text.codePointCount(0, text.length) <= max) return text
        // offsetByCodePoints keeps surrogate pairs whole: max 1 on a string that starts with a
        // pair returns both units.
        return text.substring(0, text.offsetByCodePoints(0, max))
    }

    /** 统一换行后去掉控制符和格式字符；保留换行、可选的制表符、ZWJ 和标签字符 */
    fun keepLines(text: String, keepTabs: Boolean): String {
        // CRLF is replaced first so it becomes one newline, not two.
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        val sb = StringBuilder(normalized.length)
        var i = 0
        while (i < normalized.length) {
            val cp = normalized.codePointAt(i)
            i += Character.charCount(cp)
            when {
                // Newline and tab are ISO controls, so they must be matched before the control
                // check drops them.
                cp == '\n'.code -> sb.appendCodePoint(cp)
                keepTabs && cp == '\t'.code -> sb.appendCodePoint(cp)
                Character.isISOControl(cp) -> continue
                cp == 0x2028 || cp == 0x2029 -> continue
                cp == 0x200D -> sb.appendCodePoint(cp)                           // 零宽连接符
                // ZWJ and tag characters are Cf, so they must be kept here before the Cf check
                // below.
                cp in 0xE0020 until 0xE0080 -> sb.appendCodePoint(cp)            // 标签字符
                Character.getType(cp) == Character.FORMAT.toInt() -> continue     // Cf
                else -> sb.appendCodePoint(cp)
            }
        }
        return sb.toString()
    }

    fun deviceLine(model: String, osVersion: String, appVersion: String): String =
        listOf(model, osVersion, "西克兔 $appVersion").filter { it.isNotBlank() }.joinToString(" · ")

    /** 跨年才带年份 */
    fun time(ts: Long, now: Long): String {
        val z = Instant.ofEpochMilli(ts).atZone(ZONE)
        val n = Instant.ofEpochMilli(now).atZone(ZONE)
        val year = if (z.year != n.year) "${z.year}年" else ""
        return "%s %02d:%02d".format("$year${z.monthValue}月${z.dayOfMonth}日", z.hour, z.minute)
    }
}
