/*
 * Gate for the URLs a mini-app may load or hand out: a web URL whose host is one of the app's
 * whitelisted domains or a subdomain of one (an IPv4 entry matches only itself).
 */
package im.core.jsapi

import java.net.URI

object UrlGuard {
    /** True when [url] is an http(s) URL without user info whose host is covered by [whitelist]. */
    fun allowed(url: String, whitelist: List<String>): Boolean {
        if (ExternalLinks.kindOf(url) != ExternalLinks.Kind.WEB) return false
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        if (uri.rawUserInfo != null) return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        return whitelist.any { entry ->
            val domain = entry.trim().lowercase().trimEnd('.')
            domain.isNotEmpty() &&
                (host == domain || (!OriginRules.ipv4.matches(domain) && host.endsWith(".$domain")))
        }
    }
}
