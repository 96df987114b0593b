package im.core.presentation

/**
 * 文本自动识别网页链接：
 *  - 协议/www 可省略，省略时域名后缀须在 [TLDS] 内；不带协议/www 的裸 IP 不识别；
 *  - 末端标点 (.,;:!?'"。，；：！？、…) 与不成对的右括号/方括号被裁掉；紧跟 @ 的不当链接；
 *  - 前一字符为 ASCII 字母数字或 @ . / - _ 时不当链接（防止邮箱 a@b.com 等误识别）；
 *  - 无协议时补 https://。
 */
object TextLinks {
    /**
     * Value equality over all three fields.
     */
    class Link(val start: Int, val end: Int, val url: String) {
        override fun equals(other: Any?) = other is Link && start == other.start && end == other.end && url == other.url
        override fun hashCode(): Int = ((31 * start) + end) * 31 + url.hashCode()
        override fun toString(): String = "Link(start=$start, end=$end, url=$url)"
    }

    // 裸域名允许的后缀。
    val TLDS = setOf(
        "com", "cn", "net", "org", "io", "co", "top", "xyz", "info", "biz", "me", "cc", "tv",
        "vip", "shop", "site", "app", "dev", "tech", "online", "club", "edu", "gov", "mil", "int",
        "hk", "tw", "jp", "us", "uk", "de", "fr", "ru", "ai", "so", "ltd", "wang", "ink",
    )

    // 可选协议/www 前缀 + 域名或 IPv4 + 可选端口 + 可选路径（含查询/标签）。
    val PATTERN = Regex(
        """(?i)(?:(https?://)|(www\.))?((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,24}|(?:\d{1,3}\.){3}\d{1,3})(:\d{1,5})?([/?#][\x21-\x7e]*)?""",
    )

    fun find(text: String): List<Link> {
        if (text.isEmpty()) return emptyList()
        val out = mutableListOf<Link>()
        for (m in PATTERN.findAll(text)) {
            val start = m.range.first
            if (start > 0) {
                val p = text[start - 1]
                // 前一字符为 ASCII 字母数字或 @ . / - _ 时不当链接。
                if ((p.isLetterOrDigit() && p.code < 0x80) || p == '@' || p == '.' ||
                    p == '/' || p == '-' || p == '_') continue
            }
            val scheme = m.groups[1]?.value
            val www = m.groups[2]?.value
            val host = m.groups[3]!!.value
            // A host counts as an IP only when it is four dotted groups made of digits alone;
            // 1.2.3.com fails the all-digits test and is treated as a domain.
            val isIp = host.first().isDigit() && host.count { it == '.' } == 3 &&
                host.all { it.isDigit() || it == '.' }
            // 无 http(s):// 或 www. 前缀时：裸 IP 不识别，域名末段后缀须命中 TLDS。
            if (scheme == null && www == null) {
                // The last label decides, so a.example.cn passes via cn while a.example.local is
                // skipped.
                if (isIp || host.substringAfterLast('.', host).lowercase() !in TLDS) continue
            }
            // IP 每段须在 0..255，越界不当链接（如 999.999.999.999）。
            if (isIp && host.split('.').any { it.toInt() > 255 }) continue
            var end = m.range.last + 1
            while (end > start) {
                val c = text[end - 1]
                if (c in ".,;:!?'\"。，；：！？、…") { end--; continue }
                // The path may include ) and ], so in "(see a.com/x)" the closing parenthesis is
                // trimmed, while a.com/f_(b) keeps it because its brackets balance.
                if (c == ')' && text.substring(start, end).count { it == '(' } < text.substring(start, end).count { it == ')' }) { end--; continue }
                if (c == ']' && text.substring(start, end).count { it == '[' } < text.substring(start, end).count { it == ']' }) { end--; continue }
                break
            }
            // The check runs after trimming, so a.com@x is dropped rather than linked as a.com.
            if (end < text.length && text[end] == '@') continue
            // 裁剪后只剩协议/www 前缀，不当链接。
            if (end <= start + (scheme?.length ?: 0) + (www?.length ?: 0)) continue
            val matched = text.substring(start, end)
            val url = if (scheme == null) "https://$matched" else matched
            out += Link(start, end, url)
        }
        return out
    }
}
