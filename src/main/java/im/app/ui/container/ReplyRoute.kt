/*
 * Names where a script reply goes: the current document or a reply proxy.
 */
package im.app.ui.container

import androidx.webkit.JavaScriptReplyProxy

internal sealed interface ReplyRoute {
    data object CurrentDocument : ReplyRoute

    data class Proxy(val proxy: JavaScriptReplyProxy) : ReplyRoute
}
