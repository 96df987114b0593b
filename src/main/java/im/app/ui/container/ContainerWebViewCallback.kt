/*
 * One function object whose behaviour is chosen by classId, so callbacks can act on a
 * ContainerWebView. Id 0 sends a raw string as a reply with no ticket, and 1 returns the WebView.
 * Id 2 runs the given function once after the next draw. Id 3 and every other id load the given
 * URL in the main view if it is allowed, or else report it blocked.
 */
package im.app.ui.container

import android.webkit.WebView

import im.core.model.ImLog

@Suppress("UNCHECKED_CAST")
internal class ContainerWebViewCallback<in P, out R>(
    private val view: ContainerWebView,
    private val classId: Int,
) : (P) -> R {
    override fun invoke(it: P): R {
        return when (classId) {
            0 -> {
                val raw = it as String
                view.main.post(ContainerWebViewRunnable(null, view, raw))
                Unit
            }

            1 -> view.view

            // Each wait replaces the previous fallback. done() runs exactly once: on the
            // visual-state callback, at once if posting that callback throws, or after 1 second,
            // whichever comes first.
            2 -> {
                val done = it as () -> Unit
                var fired = false
                // Runs done() once, whichever of the draw callback or the fallback comes first.
                val fire = Runnable {
                    if (!fired) {
                        fired = true
                        done()
                    }
                }
                view.drawFallback?.let(view.main::removeCallbacks)
                view.drawFallback = fire
                try {
                    view.drawSeq += 1
                    view.view.postVisualStateCallback(view.drawSeq, object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) {
                            view.main.post(fire)
                        }
                    })
                } catch (e: RuntimeException) {
                    ImLog.sink.log('W', "ContainerWebView", "postVisualStateCallback failed", e)
                    fire.run()
                }
                view.main.postDelayed(fire, 1_000)
                Unit
            }

            3 -> {
                val fb = it as String
                if (view.controller.isAllowed(fb)) view.load(fb)
                else view.blocked(fb)
                Unit
            }

            else -> {
                val fb = it as String
                if (view.controller.isAllowed(fb)) {
                    view.load(fb)
                } else {
                    view.blocked(fb)
                }
                Unit
            }
        } as R
    }
}
