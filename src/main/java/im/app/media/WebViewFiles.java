/*
 * Exposes a read-only two-name set that callers can query with contains.
 */
package im.app.media;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Directory names under which WebView keeps its cached content. */
public abstract class WebViewFiles {
    public static final Set<String> CACHE_NAMES = SetsKt.setOf("WebView", "org.chromium.android_webview");
}
