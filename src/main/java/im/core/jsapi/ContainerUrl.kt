/*
 * Appends the im_* host parameters to a homepage URL's query, keeping any fragment at the end. The
 * key order is fixed: code, app id, optional tenant id, optional path. HOST_PARAMS names the same
 * keys.
 */
package im.core.jsapi

import kotlin.text.Charsets

/** Builds the mini-app container URL: merges the percent-encoded host params into the homepage
 * query, placed before any `#` fragment. */
object ContainerUrl {
    fun build(homepage: String, code: String, appId: Long, path: String, tenantId: Long): String {
        // Only the first '#' splits, so a '?' inside the fragment is never mistaken for the query.
        val hash = homepage.indexOf('#')
        val base = if (hash >= 0) homepage.substring(0, hash) else homepage
        val frag = if (hash >= 0) homepage.substring(hash) else ""
        val params = buildList {
            add("im_code=" + java.net.URLEncoder.encode(code, Charsets.UTF_8.name()).replace("+", "%20"))
            add("im_app_id=$appId")
            // Tenant id precedes the path; omitted when not positive.
            if (tenantId > 0L) add("im_tenant_id=$tenantId")
            if (path.isNotEmpty()) add("im_path=" + java.net.URLEncoder.encode(path, Charsets.UTF_8.name()).replace("+", "%20"))
        }.joinToString("&")
        val sep = when { !base.contains('?') -> "?"; base.endsWith("?") || base.endsWith("&") -> ""; else -> "&" }
        return base + sep + params + frag
    }

    // Query keys that build() adds to the homepage.
    val HOST_PARAMS = setOf("im_code", "im_app_id", "im_tenant_id", "im_path")
}
