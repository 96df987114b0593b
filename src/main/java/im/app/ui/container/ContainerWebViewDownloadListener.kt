/*
 * Decides what happens when the page starts a download. The scheme is read from a trimmed,
 * lowercase copy of the URL: http and https are links, blob and data are inline, and anything else
 * is unsupported. Only allowed links are downloaded.
 */
package im.app.ui.container

import android.webkit.DownloadListener

import im.core.jsapi.BlockedUrl
import im.core.jsapi.WebCapabilities

import java.util.Locale

import kotlinx.coroutines.launch

internal class ContainerWebViewDownloadListener(private val view: ContainerWebView) : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        val link = url!!
        val agent = userAgent!!
        val web = view.controller.web
        val controller = web.controller
        val lower = link.trim().lowercase(Locale.ROOT)
        val kind = when {
            lower.startsWith("https://") || lower.startsWith("http://") -> WebCapabilities.DownloadKind.LINK
            lower.startsWith("blob:") || lower.startsWith("data:") -> WebCapabilities.DownloadKind.INLINE
            else -> WebCapabilities.DownloadKind.UNSUPPORTED
        }
        when (kind) {
            WebCapabilities.DownloadKind.LINK -> {
                if (controller.isAllowed(link)) {
                    // One download at a time: downloadLink ignores the link while one runs.
                    web.downloadLink(link, mimeType, contentDisposition, agent)
                } else {
                    controller.setToast(BlockedUrl.text(link))
                }
            }

            // Inline and unsupported downloads only get a toast.
            WebCapabilities.DownloadKind.INLINE, WebCapabilities.DownloadKind.UNSUPPORTED -> {
                controller.setToast("暂不支持下载该文件")
            }
        }
    }
}
