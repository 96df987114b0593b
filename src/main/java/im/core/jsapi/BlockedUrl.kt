/*
 * Builds a refusal message for a denied URL that names at most its scheme and host. It parses with
 * java.net.URI and falls back to a regex for opaque schemes when parsing fails.
 */
package im.core.jsapi

/** Receipt text for a denied destination: the URL's own scheme + host[:port] — never its
 * path/query/fragment. Opaque forms (mailto:, javascript:, intent:) read as "scheme:", without
 * "//". Falls back to the generic "不允许访问该地址" when no scheme survives. */
object BlockedUrl {
    // No "//" after the colon → opaque scheme form (mailto:, jkim:, javascript:, intent:, data:).
    val schemeOnly = Regex("^([A-Za-z][A-Za-z0-9+.\\-]*):(?!//)")

    fun text(raw: String?): String {
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return "不允许访问该地址"
        val uri = runCatching { java.net.URI(trimmed) }.getOrNull()
        if (uri == null) {
            // An unparseable URL is still reported as blocked.
            val opaque = schemeOnly.find(trimmed)?.groupValues?.get(1)?.lowercase()
            return if (opaque != null) "不允许访问该地址：$opaque:" else "不允许访问该地址"
        }
        val scheme = uri.scheme?.lowercase()?.takeIf { it.isNotEmpty() }
            ?: return "不允许访问该地址"
        // Trailing-dot FQDNs are shown without the dot.
        val host = uri.host?.lowercase()?.trimEnd('.')
        return if (host.isNullOrEmpty()) "不允许访问该地址：$scheme:"
        else "不允许访问该地址：$scheme://$host${if (uri.port >= 0) ":${uri.port}" else ""}"
    }
}
