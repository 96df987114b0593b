/*
 * A main-thread task whose mode is fixed by the constructor used. The (ticket, view, string) form
 * sends a reply to the page. The (view, string, ticket) form runs handle() on a bridge message.
 */
package im.app.ui.container

import im.core.model.ImLog

internal class ContainerWebViewRunnable private constructor(
    private val classId: Int,
    private val ticket: ReplyTicket?,
    private val view: ContainerWebView,
    private val s: String,
) : Runnable {
    constructor(ticket: ReplyTicket?, view: ContainerWebView, s: String) : this(
        0, ticket, view, s
    )

    constructor(view: ContainerWebView, s: String, ticket: ReplyTicket?) : this(1, ticket, view, s)

    override fun run() {
        when (classId) {
            0 -> {
                val currentDocument = ReplyRoute.CurrentDocument
                val replies = view.replies
                // With no ticket, the modern path uses the latest reply proxy (nothing if there is
                // none) and the legacy path uses the current document. A ticket's own proxy takes
                // precedence. Otherwise the reply goes to the current document only while its
                // generation still matches; when it does not, the reply is dropped with a log.
                val route = when {
                    ticket == null ->
                        if (view.modern) replies.latest?.let { ReplyRoute.Proxy(it) } else currentDocument
                    ticket.proxy != null -> ticket.proxy?.let(ReplyRoute::Proxy)
                    ticket.docGen == replies.docGen -> currentDocument
                    else -> null
                }
                fun reply(route: ReplyRoute, str: String) {
                    when (route) {
                        is ReplyRoute.Proxy -> runCatching {
                            route.proxy.postMessage(str)
                        }.onFailure { ImLog.sink.log('W', "ContainerWebView", "reply failed", it) }

                        ReplyRoute.CurrentDocument -> {
                            // U+2028 and U+2029 are escaped because older JavaScript treats them
                            // as line terminators inside string literals.
                            val escaped =
                                str.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
                            view.view.evaluateJavascript("window.__imsdkReceive && window.__imsdkReceive($escaped)", null)
                        }
                    }
                }
                if (route == null) {
                    if (ticket != null) ImLog.sink.log('W', "ContainerWebView", "dropped reply for a document that has gone", null)
                } else reply(route, s)
            }

            else -> view.handle(
                s,
                ticket
            )
        }
    }
}
