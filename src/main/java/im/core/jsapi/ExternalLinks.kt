/*
 * Sorts a link by its leading scheme alone, so a caller can load it as a web page, route it out,
 * or drop it. NEVER and SCHEME feed kindOf through schemeOf.
 */
package im.core.jsapi

/**
 * Scheme-based link classification: web schemes (http/https) are WEB, known-dangerous schemes are
 * IGNORED, and everything else is EXTERNAL.
 *
 * The ignore list is a denylist of known-dangerous schemes, so an unknown scheme routes out rather
 * than being silently ignored.
 */
object ExternalLinks {
    val NEVER = setOf(
        "javascript", "file", "content", "data", "blob", "about",
        "ws", "wss", "ftp",
        "chrome", "chrome-extension", "chrome-native", "view-source", "devtools", "filesystem", "intent-filter",
        // IM's own schemes.
        "jkim",
        "imqr",
    )

    /** RFC 3986 scheme extraction: ALPHA *( ALPHA / DIGIT / "+" / "-" / "." ). */
    val SCHEME = Regex("^([A-Za-z][A-Za-z0-9+.-]*):")

    enum class Kind { WEB, EXTERNAL, IGNORE }

    /** Normalized (lowercased) scheme of `raw`, or null when it has none. Trims first. */
    fun schemeOf(raw: String): String? = SCHEME.find(raw.trim())?.groupValues?.get(1)?.lowercase()

    fun kindOf(raw: String): Kind = when (val scheme = schemeOf(raw)) {
        // Text without a scheme, such as "/path" or "example.com", is ignored rather than treated
        // as WEB.
        null -> Kind.IGNORE
        "http", "https" -> Kind.WEB
        in NEVER -> Kind.IGNORE
        else -> Kind.EXTERNAL
    }
}
