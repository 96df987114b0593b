/*
 * Opens the bundled captcha page in the WebView; Uri.encode keeps reserved characters in appId
 * from breaking the query string.
 */
package im.app.ui.login

import android.net.Uri
import android.webkit.WebView

// The page is served from the app's assets under an https origin.
private const val CAPTCHA_PAGE_URL = "https://appassets.androidplatform.net/assets/captcha.html"

internal fun loadCaptchaPage(
    web: WebView,
    appId: String,
) {
    web.loadUrl("$CAPTCHA_PAGE_URL?app_id=${Uri.encode(appId)}")
}
