/*
 * Provides two container-screen actions that share no state. The copy-link action picks a URL from the live WebView or the homepage, strips the listed host
 * parameters, puts the result on the clipboard and shows a toast. The back action walks the
 * WebView history unless a message is showing, and otherwise calls the exit callback.
 */
package im.app.call

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import im.app.ui.container.ContainerController
import im.app.ui.container.ContainerWebView
import im.core.jsapi.ContainerUrl

/** "Copy link" for the container screen. Uses the WebView's current
 *  http(s) URL, falling back to the app's homepage URL if it is not
 *  blank. Query parameters listed in [ContainerUrl.HOST_PARAMS] are
 *  removed; all other parameters and the fragment are kept. If no URL is
 *  available nothing is copied. */
private class CallScreenActionsLambda3(val controller: ContainerController, val context: Context, val webView: MutableState<ContainerWebView?>) : Function0<Unit> {
    override fun invoke() {
        // Any URL that is not http or https is dropped here, which also sends it to the homepage
        // fallback.
        val liveUrl = webView.value?.view?.url
            ?.takeIf { it.startsWith("https://", ignoreCase = true) || it.startsWith("http://", ignoreCase = true) }
        val url = liveUrl ?: controller.app?.homepageUrl?.takeIf { it.isNotBlank() }
        val link = if (url != null) {
            // The fragment is split off first, so a '?' inside the fragment is not read as the
            // start of a query.
            val hashAt = url.indexOf('#')
            val beforeHash = if (hashAt >= 0) url.substring(0, hashAt) else url
            val fragment = if (hashAt >= 0) url.substring(hashAt) else ""
            val queryAt = beforeHash.indexOf('?')
            if (queryAt < 0) {
                // With no query, the URL is returned as it came, fragment included.
                url
            } else {
                val kept = beforeHash.substring(queryAt + 1).split('&')
                    .filter { it.isNotEmpty() && it.substringBefore('=') !in ContainerUrl.HOST_PARAMS }
                // If every parameter is removed, the '?' is left out as well.
                beforeHash.substring(0, queryAt) + (if (kept.isNotEmpty()) "?" + kept.joinToString("&") else "") + fragment
            }
        } else null
        if (link != null) {
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("link", link))
            // The toast is shown only after the clip has been set.
            controller.setToast("\u94fe\u63a5\u5df2\u590d\u5236")
        }
    }
}

/** Navigates back inside the WebView when possible and no message is shown; otherwise leaves the screen. */
private class CallScreenActionsLambda4(val view: WebView, val exit: () -> Unit, val message: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        // A message on screen forces exit even when the WebView still has history to go back to.
        if (message.value == null && view.canGoBack()) view.goBack() else exit()
    }
}
